/*
 * The billing service stand-in's purchase screen. The class name is the one that the MRGS purchase
 * auto-tracker (games.my.mrgs.internal.payautotracker.InAppPurchaseTracker) watches for: when this
 * screen pauses, the tracker reads the purchase history. The screen shows the product and its
 * price; the stand-in account has no way to pay, so the user cannot buy: when the screen comes up
 * it answers ERROR (unpaid) to the BillingClient that opened it, and closes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.TextView;

import org.json.JSONObject;

public class ProxyBillingActivity extends Activity
{
    static final String EXTRA_DETAILS = "details";
    static final String EXTRA_RECEIVER = "receiver";
    static final String KEY_MESSAGE = "message";
    private static final String UNPAID = "The payment could not be made: the account has no way to pay.";

    private boolean m_answered = false;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        final JSONObject product = toJson( getIntent().getStringExtra( EXTRA_DETAILS ) );
        final TextView view = new TextView( this );
        view.setText( product.optString( "title" ) + "\n" + product.optString( "price" ) + "\n\n" + UNPAID );
        setContentView( view );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( m_answered )
            return;
        m_answered = true;
        final ResultReceiver receiver = getIntent().getParcelableExtra( EXTRA_RECEIVER );
        if( receiver != null )
        {
            final Bundle data = new Bundle();
            data.putString( KEY_MESSAGE, UNPAID );
            receiver.send( BillingClient.BillingResponseCode.ERROR, data );
        }
        finish();
    }

    private static JSONObject toJson( final String json )
    {
        try
        {
            return new JSONObject( json );
        }
        catch( Exception ex )
        {
            return new JSONObject();
        }
    }
}
