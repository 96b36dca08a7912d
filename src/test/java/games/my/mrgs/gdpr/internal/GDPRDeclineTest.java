/*
 * Checks, for a user in Germany, that the GDPR agreement page links the terms with the game's app
 * id and that the link opens in the SDK's web view activity, titled GDPR. Going back from the
 * agreement cancels it. The listener then gets Canceled, no agreement is stored as accepted, the
 * ad id is no longer pending, and the server has recorded only the open event.
 */
package games.my.mrgs.gdpr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.GHL.launcher.Host;
import com.GHL.server.GdprHandler;
import com.sellevan.common.GPActivity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDRPShowResult;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith( RobolectricTestRunner.class )
public class GDPRDeclineTest
{
    @BeforeClass
    public static void inGermany()
    {
        System.setProperty( "sdk.country", "DE" );
    }

    @Test
    public void theUserReadsTheTermsInTheAppThenDeclinesAndTheGameGoesOnWithNothingAccepted() throws Exception
    {
        final Host host = Host.start();
        final GPActivity game = (GPActivity) host.game();
        // Filled by whichever listener method runs, and read after the final back press.
        final AtomicReference<String> outcome = new AtomicReference<>();
        MRGSGDPR.getInstance().setOnShowListener( new MRGSGDPR.OnShowListener()
        {
            public void onAgreementAccepted( final MRGSGDRPShowResult result ) { outcome.set( result.getReason().name() ); }
            public void onAgreementError( final MRGSError error ) { outcome.set( error.getErrorText() ); }
        } );

        // The terms link carries the game's id and opens in the app's web view, titled.
        final String terms = "https://legal.example/pub/terms.php?appId=" + game.get_MRGS_appId();
        // The fragment tagged MRGSGDPR holds the WebView as its first child, and the HTML it
        // loaded is read through the Robolectric shadow.
        final WebView page = (WebView) ( (ViewGroup) game.getFragmentManager().findFragmentByTag( "MRGSGDPR" ).getView() ).getChildAt( 0 );
        assertTrue( shadowOf( page ).getLastLoadDataWithBaseURL().data.contains( "href=\"" + terms + "\"" ) );
        // Following the link puts a new activity on top. The first back returns to the agreement.
        host.navigate( terms );
        assertTrue( host.top() instanceof MRGSWebViewActivity );
        assertEquals( "GDPR", host.top().getTitle() );
        assertEquals( terms, host.page() );
        host.back();

        // The second back leaves the agreement itself, and that is what cancels it.
        host.back();
        assertEquals( "Canceled", outcome.get() );
        assertNull( MRGSGDPR.getInstance().getAcceptedAgreement( game ) );
        // The game is not left waiting: its ad id stops being pending even though nothing was
        // accepted.
        assertNotEquals( "pending", game.getAdId() );
        // Statistics reach the server asynchronously, so the test waits before reading the events.
        host.waitForServer( 500 );
        assertEquals( List.of( GdprHandler.ACTION_OPEN ), host.gdpr().events().stream().map( e -> e.action ).toList() );
        host.finish();
    }
}
