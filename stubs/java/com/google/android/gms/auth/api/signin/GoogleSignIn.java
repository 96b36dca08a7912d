/*
 * Stand-in for Google Sign-In's GoogleSignIn entry point (play-services-auth): makes clients, and
 * reads the sign-in screen's result (StandInSignInActivity) back into an account. A result with no
 * account (the screen was cancelled, or no data came back) gives a failed Task with ApiException.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
    private GoogleSignIn()
    {
    }

    public static GoogleSignInClient getClient( final Activity activity, final GoogleSignInOptions options )
    {
        return new GoogleSignInClient( activity, options );
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent( final Intent data )
    {
        final GoogleSignInAccount account = GoogleSignInAccount.fromIntent( data );
        if( account == null )
            return Tasks.forException( new ApiException( new Status( CommonStatusCodes.CANCELED, "sign-in screen returned no account" ) ) );
        return Tasks.forResult( account );
    }
}
