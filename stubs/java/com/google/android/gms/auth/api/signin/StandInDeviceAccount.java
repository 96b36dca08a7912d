/*
 * Part of the Google Sign-In stand-in (play-services-auth): the device's Google account as the
 * stand-in keeps it, and whether this app is signed in with it. The account (an id, a display name
 * and a photo) is made once per install; signing out leaves it on the device and only ends this
 * app's sign-in. Kept in the SharedPreferences file "gms_signin_standin". The Play Games stand-in
 * reads it too.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class StandInDeviceAccount
{
    private static final String PREFS = "gms_signin_standin";
    private static final String KEY_ID = "account_id";
    private static final String KEY_NAME = "display_name";
    private static final String KEY_SIGNED_IN = "signed_in";

    private StandInDeviceAccount()
    {
    }

    private static SharedPreferences prefs( final Context context )
    {
        return context.getApplicationContext().getSharedPreferences( PREFS, Context.MODE_PRIVATE );
    }

    /** Makes the device's account the first time it is asked for. */
    private static synchronized SharedPreferences account( final Context context )
    {
        final SharedPreferences prefs = prefs( context );
        if( prefs.getString( KEY_ID, null ) == null )
        {
            final String id = new BigInteger( 64, new SecureRandom() ).toString();
            prefs.edit()
                    .putString( KEY_ID, id )
                    .putString( KEY_NAME, "User " + id.substring( id.length() - 4 ) )
                    .apply();
        }
        return prefs;
    }

    public static boolean isSignedIn( final Context context )
    {
        return prefs( context ).getBoolean( KEY_SIGNED_IN, false );
    }

    public static String id( final Context context )
    {
        return account( context ).getString( KEY_ID, null );
    }

    public static String displayName( final Context context )
    {
        return account( context ).getString( KEY_NAME, null );
    }

    /** The account has no picture of its own, so it shows the system's default icon. */
    public static Uri photoUrl( final Context context )
    {
        return Uri.parse( "android.resource://android/" + android.R.drawable.sym_def_app_icon );
    }

    static void signIn( final Context context )
    {
        account( context ).edit().putBoolean( KEY_SIGNED_IN, true ).apply();
    }

    static void signOut( final Context context )
    {
        prefs( context ).edit().putBoolean( KEY_SIGNED_IN, false ).apply();
    }
}
