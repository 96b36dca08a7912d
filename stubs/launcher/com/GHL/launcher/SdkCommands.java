/*
 * Part of the start (Launcher): the game SDK's public calls that a game makes and this game does
 * not, so that a run can show the SDK's jobs (see README, "Start"). Each answers the call's result;
 * a callback's result is waited for (10 s at the most).
 */
package com.GHL.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.GooglePurchaseEvent;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.analytics.MRGSAppsFlyerLinkGenerator;
import games.my.mrgs.internal.identifier.MRGSOpenUDIDService;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.tracker.MRGSTracker;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SdkCommands
{
    private SdkCommands()
    {
    }

    /** Null when name is no SDK command. */
    static String command( final Host host, final String name, final String data, final String[] args ) throws Exception
    {
        final Context game = host.game();
        final MRGSUsers users = MRGSUsers.getInstance();
        final MRGSDevice device = MRGSDevice.getInstance();
        final String[] got = new String[ 1 ];
        switch( name )
        {
            case ":MRGSUsers.setUserId":
                users.setUserId( data );
                return "user " + users.getCurrentUserId();
            case ":MRGSUsers.setEmail":
                users.setEmail( data );
                return "email set";
            case ":MRGSUsers.sendUserJsonData":
                users.sendUserJsonData( data );
                return "sent";
            case ":MRGSUsers.markUserAsCheater":
                if( args.length > 2 && !args[ 2 ].isEmpty() )
                    users.markUserAsCheater( Integer.parseInt( args[ 0 ] ), Integer.parseInt( args[ 1 ] ), args[ 2 ] );
                else
                    users.markUserAsCheater( Integer.parseInt( args[ 0 ] ), Integer.parseInt( args[ 1 ] ) );
                return "marked";
            case ":MRGSUsers.logoutCurrentUser":
                users.logoutCurrentUser();
                return "user " + users.getCurrentUserId();
            case ":MRGSApplication.share":
                final MRGSShareOptions options = MRGSShareOptions.newBuilder()
                        .setText( arg( args, 0 ) ).setSubject( arg( args, 1 ) ).setTitle( arg( args, 2 ) )
                        .setEmailRecipients( list( arg( args, 3 ), null ) ).setFiles( list( arg( args, 4 ), game.getFilesDir() ) ).build();
                MRGSApplication.getInstance().share( game, options, ( result, error ) ->
                        System.out.println( "(share result: " + result.getStatus() + " " + result.getChosenTarget()
                                + ( error == null ? "" : ", error " + error.getErrorCode() + " " + error.getErrorText() ) + ")" ) );
                return "share";
            case ":chooser":
                return host.chooseShareTarget( data.equals( "cancel" ) ? null : data );
            case ":crash":
                // An uncaught exception on the main thread, handed to its handler as the runtime does.
                final Thread thread = Thread.currentThread();
                final Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
                handler.uncaughtException( thread, new RuntimeException( data ) );
                return "uncaught on " + thread.getName() + ", handed to " + handler.getClass().getName();

            case ":MRGService.getServerTime":
                return String.valueOf( MRGService.getInstance().getServerTime() );
            case ":MRGService.setHost":
                MRGService.getInstance().setHost( data.isEmpty() ? null : data );
                return "host " + ( data.isEmpty() ? "default" : data );
            case ":MRGService.checkIntegration":
                if( data.equals( "debug" ) )
                    MRGSSettings.getDefault().getOptions().setDebuggable( true );
                MRGService.getInstance().checkIntegration( result -> got[ 0 ] = result.getStatus() + " " + result.getCheckResult() );
                return await( host, got );
            case ":MRGSTracker.trackEvent":
                MRGSTracker.trackEvent( args[ 0 ], eventParams( data, args ) );
                return "tracked " + args[ 0 ];
            case ":wait":
                // The device's clock moves on.
                shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( Long.parseLong( data ) ) );
                host.waitForServer( 1000 );
                return "waited " + data + " s";

            case ":MRGSDevice.getOpenUDID":
                device.getOpenUDID( id -> got[ 0 ] = id );
                return await( host, got );
            case ":MRGSDevice.getAdvertisingId":
                device.getAdvertisingId( game, new MRGSDevice.AdvertisingIdCallback()
                {
                    public void onSuccess( final String id ) { got[ 0 ] = String.valueOf( id ); }
                    public void onFailure( final Exception e ) { got[ 0 ] = "failed: " + e; }
                } );
                return await( host, got );
            case ":MRGSDevice.getVendorId":
                device.getVendorId( game, new MRGSDevice.OnVendorIdCallback()
                {
                    public void onSuccess( final String id ) { got[ 0 ] = String.valueOf( id ); }
                    public void onFailure( final Exception e ) { got[ 0 ] = "failed: " + e; }
                } );
                return await( host, got );
            case ":MRGSDevice.getSendDictionary":
                device.getSendDictionary( map -> got[ 0 ] = String.valueOf( map ) );
                return await( host, got );
            case ":MRGSDevice.getGeoIpInfo":
                device.getGeoIpInfo( ( info, error ) -> got[ 0 ] = info + ( error == null ? "" : " error " + error.getErrorText() ) );
                return await( host, got );
            case ":udid-request":
                return udidRequest( host, data );

            case ":MRGSAnalytics.sendEvent":
                MRGSAnalytics.getInstance().sendEvent( args[ 0 ], eventParams( data, args ) );
                return "sent";
            case ":MRGSMetrics.addPurchase":
                MRGSMetrics.addPurchase( new GooglePurchaseEvent( args[ 0 ], args[ 1 ], args[ 2 ] ) );
                host.waitForServer( 500 );
                return "added";
            case ":MRGSAppsFlyerLinkGenerator.generateLink":
                return generator( game, args ).generateLink();
            case ":MRGSAppsFlyerLinkGenerator.generateShortLink":
                generator( game, args ).generateLink( game, new MRGSAppsFlyerLinkGenerator.ResponseListener()
                {
                    public void onResponse( final String link ) { got[ 0 ] = link; }
                    public void onResponseError( final String error ) { got[ 0 ] = "error: " + error; }
                } );
                return await( host, got );
            case ":appsflyer":
                final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
                return "dev key " + appsFlyer.getDevKey() + ", started " + appsFlyer.isStarted() + ", customer user id "
                        + appsFlyer.getCustomerUserId() + ", id " + appsFlyer.getAppsFlyerUID( game ) + ", events " + appsFlyer.getLoggedEvents();
            case ":MRGSCOPPA.showCoppaFlowIfNeed":
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed( host.top(), ( result, error ) -> System.out.println( "(coppa result: "
                        + ( result == null ? "" : result.getReason() ) + ( error == null ? "" : " error " + error.getErrorText() ) + ")" ) );
                return "asked";
            case ":coppa-confirm":
                // The parent follows the link in the e-mail.
                return "confirmed " + host.coppa().confirm( data );
            case ":ccpa":
                MRGSGDPR.getInstance().setUserChangedCCPAPreferences( host.top(), Integer.parseInt( data ) );
                return "choice " + MRGSGDPR.getInstance().getCurrentCCPAUserPreference( host.top() ) + ", "
                        + PreferenceManager.getDefaultSharedPreferences( game ).getString( "IABUSPrivacy_String", null );
            case ":receipts":
                return host.receipts().receipts( MRGSApplication.getInstance().getAppId() );
            default:
                return null;
        }
    }

    private static String await( final Host host, final String[] got )
    {
        final long end = System.nanoTime() + 10_000_000_000L;
        while( got[ 0 ] == null && System.nanoTime() < end )
            host.settle();
        return got[ 0 ] == null ? "no answer yet" : got[ 0 ];
    }

    /** The JSON object after "NAME|" as a map; null when there is none. */
    private static Map<String, Object> eventParams( final String data, final String[] args ) throws JSONException
    {
        return args.length > 1 && !args[ 1 ].isEmpty() ? MRGSJson.toHashMap( new JSONObject( data.substring( args[ 0 ].length() + 1 ) ) ) : null;
    }

    private static String arg( final String[] args, final int i )
    {
        return i < args.length && !args[ i ].isEmpty() ? args[ i ] : null;
    }

    /** A comma-separated list; names of files in folder become their paths. */
    private static List<String> list( final String text, final File folder )
    {
        final List<String> items = new ArrayList<>();
        if( text != null )
            for( final String item : text.split( "," ) )
                items.add( folder == null ? item : new File( folder, item ).getPath() );
        return items.isEmpty() ? null : items;
    }

    private static MRGSAppsFlyerLinkGenerator generator( final Context context, final String[] args )
    {
        final MRGSAppsFlyerLinkGenerator generator = MRGSAppsFlyerLinkGenerator.generateInviteUrl( context );
        for( final String pair : args )
        {
            final int eq = pair.indexOf( '=' );
            if( eq <= 0 )
                continue;
            final String key = pair.substring( 0, eq ), value = pair.substring( eq + 1 );
            switch( key )
            {
                case "channel": generator.setChannel( value ); break;
                case "campaign": generator.setCampaign( value ); break;
                case "referrerName": generator.setReferrerName( value ); break;
                case "referrerUID": generator.setReferrerUID( value ); break;
                default: generator.addParameter( key, value );
            }
        }
        return generator;
    }

    /** Another app binds to this app's OpenUDID service and asks for the id. */
    private static String udidRequest( final Host host, final String app ) throws Exception
    {
        final Context context = host.game();
        final Intent intent = new Intent( "games.my.mrgs.intent.action.OPEN_UDID" ).setPackage( context.getPackageName() );
        final ResolveInfo resolved = context.getPackageManager().resolveService( intent, 0 );
        if( resolved == null )
            return "no service answers " + intent.getAction();
        intent.setClassName( resolved.serviceInfo.packageName, resolved.serviceInfo.name );
        final MRGSOpenUDIDService service = Robolectric.buildService( MRGSOpenUDIDService.class, intent ).create().get();
        final String[] got = new String[ 1 ];
        final Message message = Message.obtain( null, 1 );
        message.replyTo = new Messenger( new Handler( Looper.getMainLooper() )
        {
            @Override
            public void handleMessage( final Message reply )
            {
                got[ 0 ] = reply.getData().getString( "udid" );
            }
        } );
        new Messenger( service.onBind( intent ) ).send( message );
        return app + " got " + await( host, got );
    }
}
