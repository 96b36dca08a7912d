package com.jalsatix;

import android.os.Bundle;

import com.GHL.Log;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app purchases through Google Play Billing. process answers "pending" or "failed" at once, and
 * the outcome reaches native code later through nativeResponse under the same request name:
 * IAPQueryProducts (data: JSON array of product ids) -> {"status":"success","products":[details]}
 * or {"status":"failed"}; IAPPurchase (data: a product id queried before) ->
 * {"status":"success","json":purchase JSON,"signature":S} for the game to check, or
 * {"status":"failed"}; IAPConsume (data: {"token":purchase token,"check":the game's check result})
 * -> {"status":"success"|"failed","token":T}.
 */
public class IAPPlatformExtension extends PlatformExtension implements PurchasesUpdatedListener, BillingClientStateListener
{
    private static final String TAG = "IAP";
    private Activity m_activity = null;
    private BillingClient m_billing = null;
    private volatile boolean m_ready = false;
    private final Map<String, SkuDetails> m_products = new ConcurrentHashMap<String, SkuDetails>();
    /**
     * Purchases sent to native code for its check, by purchase token, until it asks to consume them.
     */
    private final Map<String, Purchase> m_purchases = new ConcurrentHashMap<String, Purchase>();

    public IAPPlatformExtension()
    {
    }

    public Activity getActivity()
    {
        return m_activity;
    }

    /**
     * The billing client outlives a recreated activity, so it is built and connected only once.
     */
    @Override
    public void onActivityCreated( final Activity activity, final Bundle savedInstanceState )
    {
        m_activity = activity;
        if( m_billing == null )
        {
            m_billing = BillingClient.newBuilder( activity.getApplicationContext() ).setListener( this ).build();
            m_billing.startConnection( this );
        }
    }

    @Override
    public void onBillingSetupFinished( final BillingResult result )
    {
        m_ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if( !m_ready )
            Log.e( TAG, "billing setup failed: " + result.getDebugMessage() );
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        m_ready = false;
    }

    /**
     * A request made while the client is not connected fails, and starts a new connection.
     */
    private boolean is_ready()
    {
        if( !m_ready && m_billing != null )
            m_billing.startConnection( this );
        return m_ready;
    }

    public String getPurchaseProductId( final Purchase purchase )
    {
        return purchase.getProducts().get( 0 );
    }

    public SkuDetails getSkuDetails( final String sku )
    {
        return ( sku == null ) ? null : m_products.get( sku );
    }

    public void on_query_products( final String type, final ArrayList<String> skus )
    {
        query_products( type, skus, false );
    }

    /**
     * Called after a product query that brought product details into the cache. A query whose
     * products the store does not know does not call it, so parked work that waits for such a
     * product is not queried again in a loop.
     */
    public void on_query_products_complete()
    {
    }

    /**
     * Fills the product cache. With answer set, the outcome is sent as an "IAPQueryProducts"
     * response.
     */
    private boolean query_products( final String type, final List<String> skus, final boolean answer )
    {
        if( !is_ready() )
            return false;
        final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList( skus ).setType( type ).build();
        m_billing.querySkuDetailsAsync( params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse( final BillingResult result, final List<SkuDetails> list )
            {
                final JSONArray products = new JSONArray();
                try
                {
                    if( result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null )
                    {
                        Log.e( TAG, "query products failed: " + result.getDebugMessage() );
                        if( answer )
                            nativeResponse( "IAPQueryProducts", "{\"status\":\"failed\"}" );
                        return;
                    }
                    for( final SkuDetails details : list )
                    {
                        m_products.put( details.getSku(), details );
                        products.put( new JSONObject( details.getOriginalJson() ) );
                    }
                    if( answer )
                        nativeResponse( "IAPQueryProducts", new JSONObject().put( "status", "success" ).put( "products", products ).toString() );
                }
                catch( Exception ex )
                {
                    Log.e( TAG, ex.toString() );
                }
                if( products.length() > 0 )
                    on_query_products_complete();
            }
        } );
        return true;
    }

    private String purchase( final String sku )
    {
        final SkuDetails details = getSkuDetails( sku );
        if( details == null || !is_ready() )
            return "failed";
        final BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails( details ).build();
        final BillingResult result = m_billing.launchBillingFlow( m_activity, params );
        if( result.getResponseCode() != BillingClient.BillingResponseCode.OK )
        {
            Log.e( TAG, "purchase of " + sku + " failed: " + result.getDebugMessage() );
            return "failed";
        }
        return "pending";
    }

    /**
     * The outcome of a purchase flow: each purchase goes to native code for its check.
     */
    @Override
    public void onPurchasesUpdated( final BillingResult result, final List<Purchase> purchases )
    {
        if( result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty() )
        {
            Log.i( TAG, "purchase not made: " + result.getDebugMessage() );
            nativeResponse( "IAPPurchase", "{\"status\":\"failed\"}" );
            return;
        }
        for( final Purchase purchase : purchases )
        {
            try
            {
                m_purchases.put( purchase.getPurchaseToken(), purchase );
                final JSONObject json = new JSONObject();
                json.put( "status", "success" );
                json.put( "json", purchase.getOriginalJson() );
                json.put( "signature", purchase.getSignature() );
                nativeResponse( "IAPPurchase", json.toString() );
            }
            catch( Exception ex )
            {
                Log.e( TAG, ex.toString() );
            }
        }
    }

    private String consume( final String data )
    {
        try
        {
            final JSONObject json = new JSONObject( data );
            final String token = json.getString( "token" );
            final JSONObject check = json.getJSONObject( "check" );
            if( !is_ready() )
                return "failed";
            final Purchase purchase = m_purchases.remove( token );
            if( purchase == null )
                return "failed";
            on_consume_purchase( purchase, check );
            return "pending";
        }
        catch( Exception ex )
        {
            Log.e( TAG, "consume failed: " + ex.toString() );
        }
        return "failed";
    }

    /**
     * Consumes a purchase that native code has checked; response is its check result. Subclasses
     * add their work and call this last. The outcome is sent as an "IAPConsume" response.
     */
    public void on_consume_purchase( final Purchase purchase, final JSONObject response )
    {
        final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken( purchase.getPurchaseToken() ).build();
        m_billing.consumeAsync( params, new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse( final BillingResult result, final String token )
            {
                final boolean ok = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if( !ok )
                    Log.e( TAG, "consume of " + token + " failed: " + result.getDebugMessage() );
                try
                {
                    nativeResponse( "IAPConsume", new JSONObject().put( "status", ok ? "success" : "failed" ).put( "token", token ).toString() );
                }
                catch( Exception ex )
                {
                    Log.e( TAG, ex.toString() );
                }
            }
        } );
    }

    @Override
    public String process( final Activity activity, final String ext, final String data )
    {
        if( ext.equals( "IAPQueryProducts" ) )
        {
            try
            {
                final JSONArray list = new JSONArray( data );
                final ArrayList<String> skus = new ArrayList<String>();
                for( int i = 0; i < list.length(); i++ )
                    skus.add( list.getString( i ) );
                return query_products( BillingClient.ProductType.INAPP, skus, true ) ? "pending" : "failed";
            }
            catch( Exception ex )
            {
                Log.e( TAG, "query products failed: " + ex.toString() );
            }
            return "failed";
        }
        else if( ext.equals( "IAPPurchase" ) )
            return purchase( data );
        else if( ext.equals( "IAPConsume" ) )
            return consume( data );
        return null;
    }
}
