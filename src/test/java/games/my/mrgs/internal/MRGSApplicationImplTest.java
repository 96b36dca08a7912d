/*
 * Tests the share flow and session bookkeeping of the application module. The share helper calls
 * the module, takes the activity it started, builds the share proxy activity from that intent and
 * captures the chooser the proxy starts for a result. The choose helper then reports a picked
 * target through the chooser's IntentSender, if there is one, and delivers a cancelled activity
 * result. choose depends on the proxy and chooser fields that the latest successful share set.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Looper;

import com.GHL.launcher.Host;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSShareOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class MRGSApplicationImplTest
{
    /**
     * Each share callback appends the status, the chosen target and, on error, the error code.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Set by share only when the game started an activity. choose needs both this field and
     * chooser.
     */
    private Activity proxy;
    private ShadowActivity.IntentForResult chooser;

    /** The game shares; the share screen opens as Android opens it and starts the system's chooser. */
    private void share( final Activity game, final String text )
    {
        MRGSApplication.getInstance().share( game, MRGSShareOptions.newBuilder().setText( text ).setTitle( "Share with" ).build(),
                ( result, error ) -> results.add( result.getStatus() + " " + result.getChosenTarget() + ( error == null ? "" : " " + error.getErrorCode() ) ) );
        shadowOf( Looper.getMainLooper() ).idle();
        final Intent started = shadowOf( game ).getNextStartedActivity();
        // No started activity means the share failed at once, and its callback has already run.
        if( started == null )
            return;
        // The same start is also queued as a for-result record. Taking it keeps the next share's
        // lookup on its own start.
        shadowOf( game ).getNextStartedActivityForResult();
        // setup runs the proxy through its lifecycle, during which it starts the chooser that the
        // next lines take.
        proxy = Robolectric.buildActivity( MRGSShareActivityProxy.class, started ).setup().get();
        shadowOf( proxy ).getNextStartedActivity();
        chooser = shadowOf( proxy ).getNextStartedActivityForResult();
    }

    /** The chooser ends: the user picked an app (told to the app's IntentSender), or cancelled (null). */
    private void choose( final ComponentName target ) throws Exception
    {
        if( target != null )
        {
            ( (IntentSender) chooser.intent.getParcelableExtra( Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER ) )
                    .sendIntent( proxy, Activity.RESULT_OK, new Intent().putExtra( Intent.EXTRA_CHOSEN_COMPONENT, target ), null, null );
            shadowOf( Looper.getMainLooper() ).idle();
        }
        // Later the user comes back: the chosen app, or the chooser itself, gives no result.
        shadowOf( proxy ).callOnActivityResult( chooser.requestCode, Activity.RESULT_CANCELED, null );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void sharedTextReportsTheChosenAppOnceAndACancelNothingShared() throws Exception
    {
        final Host host = Host.start();
        share( host.game(), "hello" );
        assertEquals( Intent.ACTION_CHOOSER, chooser.intent.getAction() );
        final Intent shared = chooser.intent.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( "hello", shared.getStringExtra( Intent.EXTRA_TEXT ) );
        choose( new ComponentName( "com.example.mail", "com.example.mail.Compose" ) );
        // Exactly one result is expected: the chosen app, with nothing extra from the later
        // cancelled result.
        assertEquals( List.of( "SHARED com.example.mail/com.example.mail.Compose" ), results );
        // The proxy finishes once the share has been reported.
        assertTrue( proxy.isFinishing() );

        results.clear();
        share( host.game(), "again" );
        // Cancelling without a pick reports NOT_SHARED with no target.
        choose( null );
        assertEquals( List.of( "NOT_SHARED null" ), results );
        host.finish();
    }

    @Test
    public void emptyOptionsAndASecondShareFailAtOnce() throws Exception
    {
        final Host host = Host.start();
        // Empty text fails at once with error code -2. No activity is started, so share returns
        // early.
        share( host.game(), "" );
        assertEquals( List.of( "NOT_SHARED null -2" ), results );

        results.clear();
        share( host.game(), "first" );
        // A second share made while the first is still open fails at once with -1 and does not
        // replace the first.
        share( host.game(), "second" );
        assertEquals( List.of( "NOT_SHARED null -1" ), results );
        // The first share still ends normally when its chooser is cancelled.
        choose( null );
        assertEquals( List.of( "NOT_SHARED null -1", "NOT_SHARED null" ), results );
        host.finish();
    }

    @Test
    public void aDayChangeAddsTheSessionToTheStoredTotalAndNoInstallRecordIsNoEffectiveRegistration() throws Exception
    {
        final Host host = Host.start();
        final MRGSApplicationImpl app = (MRGSApplicationImpl) MRGSApplication.getInstance();
        // Earlier sessions stored 1000 s; in this first session of the process the day changes.
        MRGS.setUserDefaults( "allSessionKey", 1000 );
        // getTotalSessionTime is read first, so the expected value adds only the seconds that pass
        // after this read.
        final int total = app.getTotalSessionTime();
        final int at = MRGS.timeUnix();
        // Storing yesterday as the current day makes dateChange see a change of day.
        MRGS.setUserDefaults( "currentDayKey", MRGS.day() - 1 );
        app.dateChange();
        // For example, a total of 1012 read and 1 second passing gives 1013 stored.
        assertEquals( total + MRGS.timeUnix() - at, MRGS.getUserDefaults( "allSessionKey", 0 ) );

        // With the install record removed, registration is not effective.
        MRGS.setUserDefaults( "MRGServiceApplication", (String) null );
        assertFalse( app.isEffectiveRegistration() );
        host.finish();
    }
}
