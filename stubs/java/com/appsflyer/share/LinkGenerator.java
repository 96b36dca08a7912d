/*
 * Stand-in for the AppsFlyer SDK's share.LinkGenerator: builds an invite link from its own
 * parameters, with no network:
 *   https://DOMAIN/TEMPLATE?pid=af_app_invites&c=CAMPAIGN&af_channel=CHANNEL&af_dp=BASE_DEEPLINK
 *       &af_deeplink_path=PATH&af_referrer_customer_id=...&af_referrer_uid=...
 *       &af_referrer_name=...&af_referrer_image_url=...&KEY=VALUE (the added parameters)
 * DOMAIN is the brand domain, or DEFAULT_DOMAIN; TEMPLATE the OneLink template id (empty when the
 * app set none); parameters not set are left out, values are URL-encoded. generateLink() gives the
 * long link at once; generateLink(context, listener) gives the short one through the listener, on a
 * worker thread (CreateOneLinkHttpTask).
 */
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.CreateOneLinkHttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Setters only store values and return this generator for chaining. Both generateLink forms build
 * the same long URL from them. The short form hands that URL, the chosen domain and the template
 * id to CreateOneLinkHttpTask, which here derives the short link on the device instead of asking
 * the AppsFlyer service, as the SDK does.
 */
public class LinkGenerator
{
    public static final String DEFAULT_DOMAIN = "app.onelink.me";
    private static final String MEDIA_SOURCE = "af_app_invites";

    private final Context m_context;
    private final String m_oneLinkId;
    private final Map<String, String> m_parameters = new LinkedHashMap<String, String>();
    private String m_brandDomain;
    private String m_baseDeeplink;
    private String m_campaign;
    private String m_channel;
    private String m_deeplinkPath;
    private String m_referrerCustomerId;
    private String m_referrerUid;
    private String m_referrerName;
    private String m_referrerImageUrl;

    LinkGenerator( final Context context, final String oneLinkId )
    {
        m_context = context;
        m_oneLinkId = oneLinkId == null ? "" : oneLinkId;
    }

    public LinkGenerator addParameter( final String key, final String value )
    {
        if( key != null )
            m_parameters.put( key, value );
        return this;
    }

    public LinkGenerator addParameters( final Map<String, String> parameters )
    {
        if( parameters != null )
            for( final Map.Entry<String, String> e : parameters.entrySet() )
                addParameter( e.getKey(), e.getValue() );
        return this;
    }

    public LinkGenerator setBaseDeeplink( final String baseDeeplink )
    {
        m_baseDeeplink = baseDeeplink;
        return this;
    }

    public LinkGenerator setBrandDomain( final String domain )
    {
        m_brandDomain = domain;
        return this;
    }

    public LinkGenerator setCampaign( final String campaign )
    {
        m_campaign = campaign;
        return this;
    }

    public LinkGenerator setChannel( final String channel )
    {
        m_channel = channel;
        return this;
    }

    public LinkGenerator setDeeplinkPath( final String path )
    {
        m_deeplinkPath = path;
        return this;
    }

    public LinkGenerator setReferrerCustomerId( final String id )
    {
        m_referrerCustomerId = id;
        return this;
    }

    public LinkGenerator setReferrerImageURL( final String url )
    {
        m_referrerImageUrl = url;
        return this;
    }

    public LinkGenerator setReferrerName( final String name )
    {
        m_referrerName = name;
        return this;
    }

    public LinkGenerator setReferrerUID( final String uid )
    {
        m_referrerUid = uid;
        return this;
    }

    /** The long link. */
    public String generateLink()
    {
        final StringBuilder b = new StringBuilder( "https://" ).append( domain() ).append( '/' ).append( encode( m_oneLinkId ) );
        b.append( "?pid=" ).append( MEDIA_SOURCE );
        append( b, "c", m_campaign );
        append( b, "af_channel", m_channel );
        append( b, "af_dp", m_baseDeeplink );
        append( b, "af_deeplink_path", m_deeplinkPath );
        append( b, "af_referrer_customer_id", m_referrerCustomerId );
        append( b, "af_referrer_uid", m_referrerUid );
        append( b, "af_referrer_name", m_referrerName );
        append( b, "af_referrer_image_url", m_referrerImageUrl );
        for( final Map.Entry<String, String> e : m_parameters.entrySet() )
            append( b, e.getKey(), e.getValue() );
        return b.toString();
    }

    /** The short link, through the listener on a worker thread. */
    public void generateLink( final Context context, final CreateOneLinkHttpTask.ResponseListener listener )
    {
        new CreateOneLinkHttpTask( context != null ? context : m_context, domain(), m_oneLinkId, generateLink(), listener ).start();
    }

    private String domain()
    {
        return m_brandDomain != null && !m_brandDomain.isEmpty() ? m_brandDomain : DEFAULT_DOMAIN;
    }

    private static void append( final StringBuilder b, final String key, final String value )
    {
        if( value != null )
            b.append( '&' ).append( encode( key ) ).append( '=' ).append( encode( value ) );
    }

    private static String encode( final String text )
    {
        try
        {
            return URLEncoder.encode( text, "UTF-8" ).replace( "+", "%20" );
        }
        catch( UnsupportedEncodingException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
