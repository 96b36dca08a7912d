/*
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth). silentSignIn succeeds
 * only while the app is signed in (StandInDeviceAccount), and otherwise fails with ApiException
 * SIGN_IN_REQUIRED, as on a device; getSignInIntent opens the stand-in sign-in screen; signOut
 * ends the app's sign-in. Tasks complete on the main looper.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    private final Activity m_activity;
    private final GoogleSignInOptions m_options;

    GoogleSignInClient( final Activity activity, final GoogleSignInOptions options )
    {
        m_activity = activity;
        m_options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        final Context context = m_activity.getApplicationContext();
        if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context ) != ConnectionResult.SUCCESS )
            return failLater( new Status( CommonStatusCodes.API_NOT_CONNECTED, "Google Play services is not available" ) );
        if( !StandInDeviceAccount.isSignedIn( context ) )
            return failLater( new Status( CommonStatusCodes.SIGN_IN_REQUIRED, "no account is signed in" ) );
        return completeLater( GoogleSignInAccount.of( context, m_options ) );
    }

    public Intent getSignInIntent()
    {
        final Intent intent = new Intent( m_activity, StandInSignInActivity.class );
        m_options.putInto( intent );
        return intent;
    }

    public Task<Void> signOut()
    {
        StandInDeviceAccount.signOut( m_activity.getApplicationContext() );
        return completeLater( null );
    }

    private static <T> Task<T> completeLater( final T result )
    {
        return Tasks.call( () -> result );
    }

    private static <T> Task<T> failLater( final Status status )
    {
        return Tasks.call( () -> {
            throw new ApiException( status );
        } );
    }
}
