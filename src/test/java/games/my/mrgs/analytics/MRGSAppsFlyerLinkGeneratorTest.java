/*
 * Checks MRGSAppsFlyerLinkGenerator. generateLink() builds the long invite link at once from the
 * channel, campaign, referrer and added parameters. generateLink(context, listener) answers later
 * through ResponseListener, with a short link or an error. The listener may fire on another
 * thread, so the test polls for its answer.
 */
package games.my.mrgs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.GHL.launcher.Host;
import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith( RobolectricTestRunner.class )
public class MRGSAppsFlyerLinkGeneratorTest
{
    @Test
    public void longLinkAtOnceShortLinkThroughTheListener() throws Exception
    {
        final Host host = Host.start();
        final Context context = host.game();
        final MRGSAppsFlyerLinkGenerator generator = MRGSAppsFlyerLinkGenerator.generateInviteUrl( context )
                .setChannel( "mail" ).setCampaign( "spring" ).setReferrerName( "Ann" ).addParameter( "level", "7" );
        // Parameter order in the long link: pid, c, af_channel, af_referrer_name, then the added
        // ones.
        assertEquals( "https://app.onelink.me/?pid=af_app_invites&c=spring&af_channel=mail&af_referrer_name=Ann&level=7", generator.generateLink() );

        // CopyOnWriteArrayList because the listener may add from another thread while the test
        // reads.
        final List<String> got = new CopyOnWriteArrayList<>();
        final MRGSAppsFlyerLinkGenerator.ResponseListener listener = new MRGSAppsFlyerLinkGenerator.ResponseListener()
        {
            public void onResponse( String link ) { got.add( link ); }
            public void onResponseError( String error ) { got.add( "error: " + error ); }
        };
        // The game's AppsFlyer params name no OneLink template: no short link.
        generator.generateLink( context, listener );
        // Waits at most 50 × 20 ms = 1 s for the listener.
        for( int i = 0; i < 50 && got.isEmpty(); i++ )
            Thread.sleep( 20 );
        assertEquals( 1, got.size() );
        assertTrue( got.get( 0 ).startsWith( "error: " ) );
        // A game whose params name one (the tracker sets it so at the start) gets a short link.
        AppsFlyerLib.getInstance().setAppInviteOneLink( "Ab12" );
        got.clear();
        MRGSAppsFlyerLinkGenerator.generateInviteUrl( context ).setChannel( "mail" ).generateLink( context, listener );
        for( int i = 0; i < 50 && got.isEmpty(); i++ )
            Thread.sleep( 20 );
        assertEquals( 1, got.size() );
        // The short link is the template id "Ab12" followed by eight letters or digits.
        assertTrue( got.get( 0 ).matches( "https://app\\.onelink\\.me/Ab12/[A-Za-z0-9]{8}" ) );
        host.finish();
    }
}
