/*
 * Checks that an email sent to a parent before the child closed the COPPA flow is picked up at the
 * next show. The second show opens on the sent-email page, a resend is recorded as a second email,
 * and after the host confirms the address the flow ends with EMAIL_CONFIRMED. Both shows go
 * through CoppaImlTest.show.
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

import java.util.concurrent.atomic.AtomicReference;

@RunWith( RobolectricTestRunner.class )
public class CoppaPendingEmailTest
{
    /**
     * Same child-in-the-US setup as CoppaImlTest, set before the host starts.
     */
    @BeforeClass
    public static void aChildInTheUs()
    {
        System.setProperty( "sdk.country", "US" );
        System.setProperty( "sdk.child", "true" );
    }

    @Test
    public void aPendingEmailIsCheckedAtTheNextShow() throws Exception
    {
        final Host host = Host.start();
        AtomicReference<String> outcome = show( host );
        // The underAged action moves past the age question, so the parent's email can be entered
        // next.
        host.navigate( "about:blank?action=underAged" );
        host.navigate( "about:blank?parentEmail=mum@example.com" );
        // Back through the pages; from the first one the user closes the flow.
        host.back();
        host.back();
        assertTrue( host.page(), host.page().startsWith( "How old are you?" ) );
        host.back();
        assertEquals( "User closed the COPPA dialog", outcome.get() );

        // A new reference is needed because the first show's reference already holds the close
        // message.
        outcome = show( host );
        assertTrue( host.page(), host.page().contains( "We sent an email to mum@example.com." ) );
        host.navigate( "about:blank?action=sendEmailAgain" );
        // Two emails in all: the one sent before closing and the one from sendEmailAgain.
        assertEquals( 2, host.coppa().emails().size() );
        host.coppa().confirm( "mum@example.com" );
        host.navigate( "about:blank?action=checkConfirm" );
        assertEquals( "EMAIL_CONFIRMED", outcome.get() );
        host.finish();
    }
}
