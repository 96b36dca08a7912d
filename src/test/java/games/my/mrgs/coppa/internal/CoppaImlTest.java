/*
 * Drives the COPPA flow end to end on a Robolectric host set up as a child in the US. The flow is
 * shown, its pages are moved through by navigating to about:blank URLs whose query carries the
 * user's input, and the test checks the page text, the alerts, the emails the host's COPPA side
 * records and the outcome the flow's callback reports. The static helpers show and alert are also
 * used by the pending-email test in the same package. show must come before any navigation,
 * because it registers the callback whose outcome the later steps read.
 */
package games.my.mrgs.coppa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.GHL.launcher.Host;

import games.my.mrgs.coppa.MRGSCOPPA;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

/** The COPPA flow on a child's device in the US. */
@RunWith( RobolectricTestRunner.class )
public class CoppaImlTest
{
    /**
     * Runs once, before the host starts. System properties are JVM-wide and are not cleared here,
     * so later classes in the same JVM still see them.
     */
    @BeforeClass
    public static void aChildInTheUs()
    {
        System.setProperty( "sdk.country", "US" );
        System.setProperty( "sdk.child", "true" );
    }

    @Test
    public void aChildGivesTheParentsEmailWhichTheParentConfirms() throws Exception
    {
        final Host host = Host.start();
        final AtomicReference<String> outcome = show( host );
        assertTrue( host.page(), host.page().startsWith( "How old are you?" ) );
        // The next assertion expects the parent-permission page for a birthday eight years before
        // today.
        host.navigate( "about:blank?birthday=" + LocalDate.now().minusYears( 8 ) );
        assertTrue( host.page(), host.page().startsWith( "Ask your parent You need a parent's permission" ) );

        // A wrong address is refused before anything is sent.
        host.navigate( "about:blank?parentEmail=parent.example.com" );
        assertEquals( "Please enter a valid email address.", alert( host ) );
        assertTrue( host.coppa().emails().isEmpty() );

        host.navigate( "about:blank?parentEmail=parent@example.com" );
        assertTrue( host.page(), host.page().contains( "We sent an email to parent@example.com." ) );
        // The first recorded email carries the country set in the system property.
        assertEquals( "US", host.coppa().emails().get( 0 ).country );
        host.navigate( "about:blank?action=checkConfirm" );
        // Checking before confirmation only raises an alert and leaves the outcome unset. alert
        // closes the dialog, so the next navigation reaches the page.
        assertTrue( alert( host ).startsWith( "Your parent has not confirmed the email yet." ) );
        host.coppa().confirm( "parent@example.com" );
        host.navigate( "about:blank?action=checkConfirm" );
        // checkConfirm ends the flow with EMAIL_CONFIRMED only after the host has confirmed the
        // address.
        assertEquals( "EMAIL_CONFIRMED", outcome.get() );
        // The cast reaches the internal CoppaIml so the test can check that the user is now marked
        // underage.
        assertTrue( ( (CoppaIml) MRGSCOPPA.getInstance() ).isUnderageUser( host.game() ) );
        host.finish();
    }

    /** Asks for the flow; its outcome: the result's reason or the error's text. */
    static AtomicReference<String> show( final Host host )
    {
        // The lambda can set the outcome through the reference, which stays null until the
        // callback runs.
        final AtomicReference<String> outcome = new AtomicReference<>();
        // The outcome is the reason's enum name on success or the error's text on failure, so a
        // test can compare either one with a single string.
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed( host.game(), ( result, error ) ->
                outcome.set( error == null ? result.getReason().name() : error.getErrorText() ) );
        // settle lets the host run its pending work so the first page is in place before the
        // caller checks it.
        host.settle();
        return outcome;
    }

    /** The message of the alert in front, which the user closes. */
    static String alert( final Host host )
    {
        // Reads the latest dialog that Robolectric recorded. The cast requires the dialog's
        // message view to be a TextView.
        final String message = ( (TextView) ShadowDialog.getLatestDialog().findViewById( android.R.id.message ) ).getText().toString();
        // The message is read first because pressing the button closes the dialog.
        host.pressDialogButton( "positive" );
        return message;
    }
}
