package games.my.mrgs.gdpr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.GHL.launcher.Host;
import com.GHL.server.GdprHandler;
import com.sellevan.common.GPBaseActivity;

import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.MRGSGDPRShowReason;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The show reason that each compliance record gives at a start (a new GDPR: a new process). */
@RunWith( RobolectricTestRunner.class )
public class GDPRShowReasonTest
{
    @BeforeClass
    public static void inGermany()
    {
        System.setProperty( "sdk.country", "DE" );
    }

    @Test
    public void eachRecordGivesItsReasonAndPageAndAnAcceptanceWithTheAdvertisingBoxIsKept() throws Exception
    {
        final Host host = Host.start();
        final Activity game = host.game();
        final GdprHandler server = host.gdpr();
        host.navigate( "about:blank?checkboxAgree" );
        final int version = server.agreementVersion();

        // Accepted and up to date; then a newer version, shown with its box to tick.
        assertEquals( MRGSGDPRShowReason.NONE, reason( host, start( host ) ) );
        server.setAgreementVersion( version + 1 );
        GDPR gdpr = start( host );
        assertEquals( MRGSGDPRShowReason.VERSION_UPDATE, reason( host, gdpr ) );
        assertEquals( "AGREEMENT_ACCEPTED", show( host, gdpr, "Our terms have changed", "about:blank?checkboxAgree" ) );
        assertEquals( version + 1, MRGSGDPR.getInstance().getAcceptedAgreement( game ).getVersion() );

        // The game passed to another publisher after the version the user accepted.
        server.setPublisher( "Other Games", version + 2 );
        gdpr = start( host );
        assertEquals( MRGSGDPRShowReason.PUBLISHER_UPDATE, reason( host, gdpr ) );
        assertEquals( "AGREEMENT_ACCEPTED", show( host, gdpr, "Our terms have changed The game is now published by Other Games.", "about:blank?checkboxAgree" ) );
        assertEquals( MRGSGDPRShowReason.NONE, reason( host, start( host ) ) );

        // A user who never accepted: outside the EU nothing is due; in Korea the PIPA agreement,
        // whose advertising box, ticked, is kept and counted.
        MRGSGDPR.getInstance().resetModule( game );
        server.setLocation( "US", "" );
        assertEquals( MRGSGDPRShowReason.NONE, reason( host, start( host ) ) );
        server.setLocation( "KR", "" );
        gdpr = start( host );
        assertEquals( MRGSGDPRShowReason.INITIAL, reason( host, gdpr ) );
        assertEquals( MRGSGDPRRegulation.PIPA, gdpr.getAgreement( game ).getRegulation() );
        assertEquals( "AGREEMENT_ACCEPTED", show( host, gdpr, "Your privacy", "about:blank?checkboxAgree&checkboxContact" ) );
        final MRGSGDPRAcceptedAgreement accepted = MRGSGDPR.getInstance().getAcceptedAgreement( game );
        assertTrue( accepted.isAdvertisingAccepted() );
        host.waitForServer( 500 );
        final List<GdprHandler.Event> events = server.events( GdprHandler.ACTION_ACCEPT );
        assertEquals( "1", events.get( events.size() - 1 ).params.get( "sendEmail" ) );
        assertEquals( "KR", events.get( events.size() - 1 ).params.get( "country" ) );
        host.finish();
    }

    /** The GDPR of a new start of the app, set up as the game does. */
    static GDPR start( final Host host )
    {
        final GPBaseActivity game = (GPBaseActivity) host.game();
        final GDPR gdpr = new GDPR();
        gdpr.setup( game, game.get_MRGS_appId(), game.get_MRGS_appSecret() );
        return gdpr;
    }

    static MRGSGDPRShowReason reason( final Host host, final GDPR gdpr )
    {
        final AtomicReference<MRGSGDPRShowReason> got = new AtomicReference<>();
        gdpr.shouldShowAgreement( host.game(), ( reason, agreement ) -> got.set( reason ) );
        return await( host, got );
    }

    /** Shows the agreement, checks that the page starts with text, and goes to url; the outcome. */
    static String show( final Host host, final GDPR gdpr, final String text, final String url )
    {
        final AtomicReference<String> got = new AtomicReference<>();
        gdpr.showAgreement( host.game(), ( result, error ) -> got.set( error == null ? result.getReason().name() : error.getErrorText() ) );
        host.settle();
        assertTrue( host.page(), host.page().startsWith( text ) );
        host.navigate( url );
        return await( host, got );
    }

    static <T> T await( final Host host, final AtomicReference<T> got )
    {
        final long end = System.nanoTime() + 10_000_000_000L;
        while( got.get() == null && System.nanoTime() < end )
            host.settle();
        return got.get();
    }
}
