/*
 * Stand-in for Google Sign-In's GoogleSignInStatusCodes (play-services-auth): names a sign-in
 * failure's status code. The sign-in stand-in fails only with the common codes, so their names
 * come from the real CommonStatusCodes.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes
{
    private GoogleSignInStatusCodes()
    {
    }

    public static String getStatusCodeString( final int statusCode )
    {
        return CommonStatusCodes.getStatusCodeString( statusCode );
    }
}
