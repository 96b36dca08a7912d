/*
 * Part of the Google Sign-In stand-in (play-services-auth): the sign-in screen that
 * GoogleSignInClient.getSignInIntent opens. Once shown, it signs the app in with the device's
 * account (StandInDeviceAccount) and finishes with RESULT_OK and the account's details, which
 * GoogleSignIn.getSignedInAccountFromIntent reads. Without Play services nothing can sign in, so
 * it finishes with RESULT_CANCELED. Must be declared in the manifest.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class StandInSignInActivity extends Activity
{
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        final TextView text = new TextView( this );
        text.setText( "Signing in as " + StandInDeviceAccount.displayName( this ) );
        setContentView( text );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( isFinishing() )
            return;

        if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( this ) != ConnectionResult.SUCCESS )
        {
            setResult( RESULT_CANCELED );
            finish();
            return;
        }

        StandInDeviceAccount.signIn( this );
        final GoogleSignInOptions options = GoogleSignInOptions.fromIntent( getIntent() );
        final Intent data = new Intent();
        GoogleSignInAccount.of( this, options ).putInto( data );
        setResult( RESULT_OK, data );
        finish();
    }
}
