/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth): the signed-in account as
 * the app sees it, holding the id and profile only where the sign-in options asked for them.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GoogleSignInAccount
{
    private static final String EXTRA_SIGNED_IN = "standin_signin_account";
    private static final String EXTRA_ID = "standin_signin_account_id";
    private static final String EXTRA_NAME = "standin_signin_account_name";
    private static final String EXTRA_PHOTO = "standin_signin_account_photo";

    private final String m_id;
    private final String m_display_name;
    private final Uri m_photo_url;

    private GoogleSignInAccount( final String id, final String displayName, final Uri photoUrl )
    {
        m_id = id;
        m_display_name = displayName;
        m_photo_url = photoUrl;
    }

    /** The device's account as the given options let the app see it. */
    static GoogleSignInAccount of( final Context context, final GoogleSignInOptions options )
    {
        return new GoogleSignInAccount(
                options.m_id ? StandInDeviceAccount.id( context ) : null,
                options.m_profile ? StandInDeviceAccount.displayName( context ) : null,
                options.m_profile ? StandInDeviceAccount.photoUrl( context ) : null );
    }

    void putInto( final Intent data )
    {
        data.putExtra( EXTRA_SIGNED_IN, true );
        data.putExtra( EXTRA_ID, m_id );
        data.putExtra( EXTRA_NAME, m_display_name );
        data.putExtra( EXTRA_PHOTO, m_photo_url == null ? null : m_photo_url.toString() );
    }

    /** Null where the data carries no account (a cancelled or failed sign-in screen). */
    static GoogleSignInAccount fromIntent( final Intent data )
    {
        if( data == null || !data.getBooleanExtra( EXTRA_SIGNED_IN, false ) )
            return null;
        final String photo = data.getStringExtra( EXTRA_PHOTO );
        return new GoogleSignInAccount( data.getStringExtra( EXTRA_ID ), data.getStringExtra( EXTRA_NAME ), photo == null ? null : Uri.parse( photo ) );
    }

    public String getId()
    {
        return m_id;
    }

    public String getDisplayName()
    {
        return m_display_name;
    }

    public Uri getPhotoUrl()
    {
        return m_photo_url;
    }
}
