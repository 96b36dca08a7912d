/*
 * Checks the PNGetToken request. A first call answers with pending status and sends the token
 * later as a "nativeResponse PNGetToken" message, after which the same JSON comes back directly. A
 * token handed to the messaging service's onNewToken replaces the one kept, and without Play
 * Services the request fails with no later message.
 */
package com.jalsatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.GHL.launcher.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class PushTokenTest
{
    private Host host;

    @Before
    public void start() throws Exception
    {
        host = Host.start();
        host.received();
    }

    @After
    public void finish()
    {
        host.finish();
    }

    @Test
    public void tokenIsPendingThenFollowsLateThenIsCached() throws Exception
    {
        // No token is known yet, so the direct answer is the pending status JSON.
        assertEquals( "{\"status\":\"pending\"}", host.request( "PNGetToken", "" ) );
        final List<String> late = host.received();
        assertEquals( 1, late.size() );
        final String prefix = "nativeResponse PNGetToken ";
        final JSONObject json = new JSONObject( late.get( 0 ).substring( prefix.length() ) );
        assertEquals( "success", json.getString( "status" ) );
        // The second answer equals the late JSON exactly, and no further message follows.
        assertEquals( json.toString(), host.request( "PNGetToken", "" ) );
        assertEquals( List.of(), host.received() );
    }

    @Test
    public void refreshedTokenReachesTheDeclaredServiceAndIsAnswered() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent event = new Intent( "com.google.firebase.MESSAGING_EVENT" ).setPackage( context.getPackageName() );
        // Confirms that the messaging event intent resolves to SBFirebaseMessangingService, so the
        // service built below is the one the platform would start.
        assertEquals( SBFirebaseMessangingService.class.getName(),
                context.getPackageManager().queryIntentServices( event, 0 ).get( 0 ).serviceInfo.name );
        Robolectric.buildService( SBFirebaseMessangingService.class ).create().get().onNewToken( "refreshed" );
        // The refreshed token is now the one the request returns.
        assertEquals( "{\"status\":\"success\",\"token\":\"refreshed\"}", host.request( "PNGetToken", "" ) );
    }

    @Test
    public void failsWithoutPlayServices() throws Exception
    {
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).removePackage( "com.google.android.gms" );
        assertEquals( "{\"status\":\"failed\"}", host.request( "PNGetToken", "" ) );
        assertEquals( List.of(), host.received() );
    }
}
