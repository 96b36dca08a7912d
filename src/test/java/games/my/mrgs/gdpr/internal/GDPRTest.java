/*
 * Follows a user in Germany from the game's start. The agreement page is in front while the ad id
 * reads pending. Ticking the agreement box accepts it, the ids resolve, and the stored agreement
 * carries the server's version with advertising not accepted. The server's events are then exactly
 * an open followed by an accept, whose params match the stored agreement. A second test checks
 * that Country equality ignores letter case.
 */
package games.my.mrgs.gdpr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;
import com.GHL.server.GdprHandler;
import com.sellevan.common.GPActivity;

import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement;
import games.my.mrgs.gdpr.internal.data.Country;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The agreement from the game's start, for a user in the EU. */
@RunWith( RobolectricTestRunner.class )
public class GDPRTest
{
    @BeforeClass
    public static void inGermany()
    {
        System.setProperty( "sdk.country", "DE" );
    }

    @Test
    public void theGameWaitsForTheAgreementInTheUsersLanguageWhichIsStoredAndCountedOnceAccepted() throws Exception
    {
        final Host host = Host.start();
        final GPActivity game = (GPActivity) host.game();
        assertTrue( host.page(), host.page().startsWith( "Your privacy To play, please accept the Terms of Use and the Privacy Policy" ) );
        // The ad id stays pending while the agreement is open.
        assertEquals( "pending", game.getAdId() );

        // Only the agreement box is ticked, so the advertising box stays off.
        host.navigate( "about:blank?checkboxAgree" );
        assertNotEquals( "pending", game.getAdId() );
        assertNotEquals( "pending", game.getFirebaseAppInstanceId() );
        final MRGSGDPRAcceptedAgreement accepted = MRGSGDPR.getInstance().getAcceptedAgreement( game );
        assertEquals( host.gdpr().agreementVersion(), accepted.getVersion() );
        assertFalse( accepted.isAdvertisingAccepted() );

        // The statistics: shown, then accepted without the advertising box, from Germany.
        host.waitForServer( 500 );
        // The list must hold exactly two events, in order: open from the show and accept from the
        // tick.
        final List<GdprHandler.Event> events = host.gdpr().events();
        assertEquals( List.of( GdprHandler.ACTION_OPEN, GdprHandler.ACTION_ACCEPT ), events.stream().map( e -> e.action ).toList() );
        final Map<String, String> accept = events.get( 1 ).params;
        assertEquals( String.valueOf( accepted.getVersion() ), accept.get( "agreementVersion" ) );
        assertEquals( "0", accept.get( "sendEmail" ) );
        assertEquals( "DE", accept.get( "country" ) );
        // The hash sent must equal the stored agreement's hash, which ties the server's record to
        // the device's copy.
        assertEquals( accepted.getGDPRHash(), accept.get( "hash" ) );
        host.finish();
    }

    @Test
    public void countriesThatDifferOnlyInCaseAreOneKey()
    {
        // Two countries that differ only in case make one set entry, so equals and hashCode must
        // both ignore case.
        assertEquals( 1, new HashSet<>( List.of( new Country( "DE", "BY" ), new Country( "de", "by" ) ) ).size() );
    }
}
