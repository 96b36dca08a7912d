/*
 * Stand-in for Google Sign-In's GoogleSignInOptions (play-services-auth): what the app asks of the
 * account. Here that is whether it wants the account's id and its profile (name and photo); an
 * account read back carries only what was asked for.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInOptions
{
    /** The user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions( true, true );
    /** Play Games sign-in: the player comes from the Games API, not from the account. */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions( false, false );

    private static final String EXTRA_ID = "standin_signin_request_id";
    private static final String EXTRA_PROFILE = "standin_signin_request_profile";

    final boolean m_id;
    final boolean m_profile;

    private GoogleSignInOptions( final boolean id, final boolean profile )
    {
        m_id = id;
        m_profile = profile;
    }

    void putInto( final Intent intent )
    {
        intent.putExtra( EXTRA_ID, m_id );
        intent.putExtra( EXTRA_PROFILE, m_profile );
    }

    static GoogleSignInOptions fromIntent( final Intent intent )
    {
        return new GoogleSignInOptions( intent.getBooleanExtra( EXTRA_ID, false ), intent.getBooleanExtra( EXTRA_PROFILE, false ) );
    }

    public static final class Builder
    {
        private boolean m_id;
        private boolean m_profile;

        public Builder( final GoogleSignInOptions options )
        {
            m_id = options.m_id;
            m_profile = options.m_profile;
        }

        public Builder requestId()
        {
            m_id = true;
            return this;
        }

        public Builder requestProfile()
        {
            m_profile = true;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions( m_id, m_profile );
        }
    }
}
