/*
 * Checks Google sign-in through Host. GoogleLogin answers "pending", and its outcome follows as a
 * late message. GoogleGetPlayer gives the account's id and name while signed in and "failed"
 * otherwise. Before each test a logout and a drain of the messages make each test start signed out
 * with no leftover messages.
 */
package com.sellevan.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.GHL.launcher.Host;
import com.google.android.gms.auth.api.signin.StandInDeviceAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class GoogleLoginTest
{
    private Host host;

    /** Starts the app signed out: the extensions are static and may keep an earlier sign-in. */
    @Before
    public void start() throws Exception
    {
        host = Host.start();
        host.request( "GoogleLogout", "" );
        host.received();
    }

    @After
    public void finish()
    {
        host.finish();
    }

    @Test
    public void signInWithTheScreenGivesThePlayerUntilLogout() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        // Signed out, the player lookup fails.
        assertEquals( "failed", host.request( "GoogleGetPlayer", "" ) );
        assertEquals( "pending", host.request( "GoogleLogin", "force_ui" ) );
        assertEquals( List.of( "nativeResponse GoogleLogin success" ), host.received() );
        final JSONObject player = new JSONObject( host.request( "GoogleGetPlayer", "" ) );
        // Id and name match the device account that StandInDeviceAccount reports.
        assertEquals( StandInDeviceAccount.id( context ), player.getString( "id" ) );
        assertEquals( StandInDeviceAccount.displayName( context ), player.getString( "name" ) );
        assertEquals( "success", host.request( "GoogleLogout", "" ) );
        assertEquals( "failed", host.request( "GoogleGetPlayer", "" ) );
    }

    @Test
    public void failedSilentSignInNeedsTheUiThenSilentWorks() throws Exception
    {
        // Empty data asks for a silent sign-in, which fails while no UI sign-in has happened.
        assertEquals( "pending", host.request( "GoogleLogin", "" ) );
        assertEquals( List.of( "nativeResponse GoogleLogin failed" ), host.received() );
        assertEquals( "pending", host.request( "GoogleLogin", "force_ui" ) );
        // The UI login's message is only drained here; the silent login after it is the one
        // checked.
        host.received();
        assertEquals( "pending", host.request( "GoogleLogin", "" ) );
        assertEquals( List.of( "nativeResponse GoogleLogin success" ), host.received() );
    }
}
