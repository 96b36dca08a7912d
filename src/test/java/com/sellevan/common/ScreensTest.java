/*
 * Drives the game's popups and web view through a Host that starts the game, runs queued work on
 * settle() and presses dialog buttons by role. host.received() returns the engine callbacks logged
 * since its last call, so each list holds only the step just before it. The popup tests check
 * which cancel callback each button sends and that one close follows. The web view tests check
 * that the web activity finishes with RESULT_OK and a "data" extra holding either the exit URL or
 * "close". Every test ends with host.finish().
 */
package com.sellevan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.GHL.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class ScreensTest
{
    @Test
    public void popupButtonsReachTheEngineThenOneClose() throws Exception
    {
        final Host host = Host.start();
        final BaseActivity game = (BaseActivity) host.game();
        // "Retry" is the neutral label, and 41 is the id that both engine callbacks echo back.
        AsyncPopup.show( game, "Save failed", "No space", "OK", "Retry", 41 );
        host.settle();
        // The neutral button sends onAlertDialogCancel2, not onAlertDialogCancel, and then the
        // single close.
        assertEquals( "pressed Retry", host.pressDialogButton( "neutral" ) );
        assertEquals( List.of( "onAlertDialogCancel2 41", "onAlertDialogClose 41" ), host.received() );

        // A null neutral label makes a dialog with no neutral button, so pressing it below reports
        // "no neutral button" and sends nothing.
        AsyncPopup.show( game, "Hello", "", "Close", null, 42 );
        host.settle();
        assertEquals( "no neutral button", host.pressDialogButton( "neutral" ) );
        // The negative button sends plain onAlertDialogCancel before the close.
        assertEquals( "pressed Close", host.pressDialogButton( "negative" ) );
        assertEquals( List.of( "onAlertDialogCancel 42", "onAlertDialogClose 42" ), host.received() );
        host.finish();
    }

    @Test
    public void popupClosedByTheGameClosesOnce() throws Exception
    {
        final Host host = Host.start();
        final AsyncPopup fromGame = AsyncPopup.show( (BaseActivity) host.game(), "Wait", "Loading", "Cancel", null, 43 );
        host.settle();
        // Closing from the game's side removes the dialog without any cancel callback, so only the
        // close for 43 is sent.
        fromGame.dismissFromGame();
        host.settle();
        assertEquals( "no dialog", host.pressDialogButton( "negative" ) );

        final AsyncPopup dismissed = AsyncPopup.show( (BaseActivity) host.game(), "Wait", "Loading", "Cancel", "More", 44 );
        host.settle();
        // A plain dismiss behaves the same way and sends only the close for 44, even though this
        // dialog had a neutral button.
        dismissed.dismiss();
        host.settle();
        assertEquals( "no dialog", host.pressDialogButton( "negative" ) );
        // Exactly one close per dialog and no cancels: the negative presses found no dialog, so
        // they added nothing.
        assertEquals( List.of( "onAlertDialogClose 43", "onAlertDialogClose 44" ), host.received() );
        host.finish();
    }

    @Test
    public void webViewEndsOnAnExitUrl() throws Exception
    {
        final Host host = Host.start();
        // The JSON names the start URL and the URLs that end the view, and 31 is the request code.
        // In this example step2 matches neither entry, so the web view stays on top, while
        // "/done?id=7" matches "/done" and the view ends.
        WebViewActivity.start( host.game(), "{\"url\":\"https://example.org/pay\",\"redirect_urls_to_exit\":[\"/done\",\"cancelled\"]}", 31 );
        host.settle();
        final Activity web = host.top();
        host.navigate( "https://example.org/pay/step2" );
        assertSame( web, host.top() );
        host.navigate( "https://example.org/pay/done?id=7" );
        assertSame( host.game(), host.top() );
        assertEquals( Activity.RESULT_OK, shadowOf( web ).getResultCode() );
        // The whole URL, including its query, is returned as "data".
        assertEquals( "https://example.org/pay/done?id=7", shadowOf( web ).getResultIntent().getStringExtra( "data" ) );
        host.finish();
    }

    @Test
    public void webViewClosedByTheUserAnswersClose() throws Exception
    {
        final Host host = Host.start();
        // Each way of closing runs on a web view started afresh, because the previous one has
        // finished.
        for( final String how : new String[] { "back", "up", "action_close" } )
        {
            WebViewActivity.start( host.game(), "{\"url\":\"https://example.org/news\"}", 32 );
            host.settle();
            final Activity web = host.top();
            if( how.equals( "back" ) )
            {
                // The back key as the device delivers it (Host.back calls onBackPressed directly).
                web.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
                web.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
                host.settle();
            }
            else
                host.selectMenuItem( how );
            // how is the assertion message, so a failure names the way of closing that broke.
            assertSame( how, host.game(), host.top() );
            assertEquals( how, Activity.RESULT_OK, shadowOf( web ).getResultCode() );
            // A close by the user still answers RESULT_OK, and "close" takes the place of a URL.
            assertEquals( how, "close", shadowOf( web ).getResultIntent().getStringExtra( "data" ) );
        }
        host.finish();
    }
}
