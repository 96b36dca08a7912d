/*
 * Checks the age gate for a US device flagged as a child's. show() opens the page and returns a
 * holder for the outcome, and a birthday is entered by navigating to about:blank with a birthday
 * query. A date still to come keeps the page open. A date exactly 13 years back ends the flow with
 * USER_OVERAGED, and a second show() answers at once without opening a web view.
 */
package games.my.mrgs.coppa.internal;

import static games.my.mrgs.coppa.internal.CoppaImlTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

@RunWith( RobolectricTestRunner.class )
public class CoppaAdultTest
{
    @BeforeClass
    public static void aChildDeviceInTheUs()
    {
        System.setProperty( "sdk.country", "US" );
        // Both properties are set once, before any Host start in this class.
        System.setProperty( "sdk.child", "true" );
    }

    @Test
    public void anAdultBirthdayEndsTheFlowAndIsRemembered() throws Exception
    {
        final Host host = Host.start();
        final AtomicReference<String> outcome = show( host );
        // A date yet to come is no birthday: the page stays.
        host.navigate( "about:blank?birthday=" + LocalDate.now().plusDays( 1 ) );
        assertTrue( host.page(), host.page().startsWith( "How old are you?" ) );
        // Thirteen today: old enough, and asked no more.
        host.navigate( "about:blank?birthday=" + LocalDate.now().minusYears( 13 ) );
        assertEquals( "USER_OVERAGED", outcome.get() );
        // The outcome is remembered, so a second show() answers at once.
        assertEquals( "USER_OVERAGED", show( host ).get() );
        assertEquals( "no web view", host.page() );
        host.finish();
    }
}
