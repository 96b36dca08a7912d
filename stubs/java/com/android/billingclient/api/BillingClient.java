/*
 * Stand-in for the Google Play Billing library's BillingClient: a billing service that answers from
 * its own data (StandInStore). It sells the products of its catalog through its purchase screen
 * (ProxyBillingActivity), which never takes a payment, so a purchase flow always ends unpaid. The
 * purchase history and consumes work on the account's purchase records. Listeners run on the main
 * looper, as the library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.List;

public final class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode()
        {
        }
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";

        private ProductType()
        {
        }
    }

    private final Context m_context;
    private final PurchasesUpdatedListener m_listener;
    private final Handler m_handler = new Handler( Looper.getMainLooper() );
    private volatile boolean m_connected = false;

    private BillingClient( final Context context, final PurchasesUpdatedListener listener )
    {
        m_context = context.getApplicationContext();
        m_listener = listener;
    }

    public static Builder newBuilder( final Context context )
    {
        return new Builder( context );
    }

    public static final class Builder
    {
        private final Context m_context;
        private PurchasesUpdatedListener m_listener = null;

        private Builder( final Context context )
        {
            m_context = context;
        }

        /** The stand-in's purchases are never pending, so this changes nothing. */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener( final PurchasesUpdatedListener listener )
        {
            m_listener = listener;
            return this;
        }

        public BillingClient build()
        {
            if( m_listener == null )
                throw new IllegalArgumentException( "a PurchasesUpdatedListener is needed" );
            return new BillingClient( m_context, m_listener );
        }
    }

    private static BillingResult result( final int code, final String message )
    {
        return BillingResult.newBuilder().setResponseCode( code ).setDebugMessage( message ).build();
    }

    private static BillingResult disconnected()
    {
        return result( BillingResponseCode.SERVICE_DISCONNECTED, "not connected to the billing service" );
    }

    public void startConnection( final BillingClientStateListener listener )
    {
        m_handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                // Setup always succeeds here, with no service to reach, unlike the library, which
                // can report codes such as BILLING_UNAVAILABLE or SERVICE_UNAVAILABLE.
                m_connected = true;
                listener.onBillingSetupFinished( result( BillingResponseCode.OK, "" ) );
            }
        } );
    }

    public void querySkuDetailsAsync( final SkuDetailsParams params, final SkuDetailsResponseListener listener )
    {
        m_handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if( !m_connected )
                {
                    listener.onSkuDetailsResponse( disconnected(), null );
                    return;
                }
                final List<SkuDetails> details;
                try
                {
                    details = StandInStore.details( params.type, params.skus );
                }
                catch( Exception ex )
                {
                    listener.onSkuDetailsResponse( result( BillingResponseCode.ERROR, ex.toString() ), null );
                    return;
                }
                listener.onSkuDetailsResponse( result( BillingResponseCode.OK, "" ), details );
            }
        } );
    }

    /**
     * Opens the purchase screen for the product. Its outcome reaches the PurchasesUpdatedListener
     * when the screen closes.
     */
    public BillingResult launchBillingFlow( final Activity activity, final BillingFlowParams params )
    {
        if( !m_connected )
            return disconnected();
        if( params.skuDetails == null )
            return result( BillingResponseCode.ERROR, "no product to buy" );

        final Intent intent = new Intent( activity, ProxyBillingActivity.class );
        intent.putExtra( ProxyBillingActivity.EXTRA_DETAILS, params.skuDetails.getOriginalJson() );
        intent.putExtra( ProxyBillingActivity.EXTRA_RECEIVER, new ResultReceiver( m_handler )
        {
            @Override
            protected void onReceiveResult( final int code, final Bundle data )
            {
                // Every outcome is reported with a null purchase list, whereas the library passes
                // the bought purchases when the flow ends OK.
                m_listener.onPurchasesUpdated( result( code, data.getString( ProxyBillingActivity.KEY_MESSAGE ) ), null );
            }
        } );
        activity.startActivity( intent );
        return result( BillingResponseCode.OK, "" );
    }

    public void consumeAsync( final ConsumeParams params, final ConsumeResponseListener listener )
    {
        m_handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if( !m_connected )
                {
                    listener.onConsumeResponse( disconnected(), params.purchaseToken );
                    return;
                }
                BillingResult res;
                try
                {
                    res = StandInStore.consume( m_context, params.purchaseToken )
                        ? result( BillingResponseCode.OK, "" )
                        : result( BillingResponseCode.ITEM_NOT_OWNED, "the account owns no such purchase" );
                }
                catch( Exception ex )
                {
                    res = result( BillingResponseCode.ERROR, ex.toString() );
                }
                listener.onConsumeResponse( res, params.purchaseToken );
            }
        } );
    }

    public void queryPurchaseHistoryAsync( final QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener )
    {
        m_handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if( !m_connected )
                {
                    listener.onPurchaseHistoryResponse( disconnected(), null );
                    return;
                }
                final List<PurchaseHistoryRecord> records;
                try
                {
                    records = StandInStore.history( m_context, params.productType );
                }
                catch( Exception ex )
                {
                    listener.onPurchaseHistoryResponse( result( BillingResponseCode.ERROR, ex.toString() ), null );
                    return;
                }
                listener.onPurchaseHistoryResponse( result( BillingResponseCode.OK, "" ), records );
            }
        } );
    }
}
