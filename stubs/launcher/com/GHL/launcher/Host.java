/*
 * Stand-in for Android's part of running the app on a device, on Robolectric: it creates the
 * launcher activity that the manifest names and takes it through its lifecycle, opens the screens
 * that the app starts for a result and hands their results back, and lets the main thread, the
 * engine's game thread and background work run. The start (Launcher) and the tests use it.
 */
package com.GHL.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;

import com.GHL.server.ApiHandler;
import com.GHL.server.CoppaHandler;
import com.GHL.server.GdprHandler;
import com.GHL.server.LegacyHandler;
import com.GHL.server.PurchaseReceipts;
import com.GHL.server.SdkServer;
import com.sellevan.common.GPBaseActivity;

import games.my.mrgs.MRGService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public final class Host
{
    /** A screen on the back stack, with the request code its caller started it with. */
    private static final class Screen
    {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen( final ActivityController<? extends Activity> controller, final Intent intent, final int requestCode )
        {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> m_stack = new ArrayDeque<>();
    private SdkServer m_server;
    private LegacyHandler m_legacy;
    private ApiHandler m_api;
    private PurchaseReceipts m_receipts;
    private GdprHandler m_gdpr;
    private CoppaHandler m_coppa;
    /** The last screen of another app or of the system that the app opened. */
    private Screen m_outside;
    private int m_requests;
    private long m_clock = System.nanoTime();

    private Host()
    {
    }

    /** Starts the app as the device's launcher does: the MAIN/LAUNCHER activity of the manifest. */
    public static Host start() throws Exception
    {
        return start( null );
    }

    /**
     * Starts the SDK's server stand-in on this machine, points the SDK at it, then the app. The
     * server prints what it receives on serverLog, when given.
     */
    public static Host start( final PrintStream serverLog ) throws Exception
    {
        final Host host = new Host();
        final Context context = RuntimeEnvironment.getApplication();
        // A new process: the outside SDKs start without their process-wide state.
        com.facebook.StandInStore.reset();
        if( !MRGService.getInstance().isInitialized() )
            com.appsflyer.AppsFlyerLib.reset();
        com.GHL.Activity.ensureLoadLibraryForContext( context );
        com.GHL.Activity.takeReceived();
        // Installed, the app holds the permissions that it asks for.
        final PackageInfo app = context.getPackageManager().getPackageInfo( context.getPackageName(), PackageManager.GET_PERMISSIONS );
        if( app.requestedPermissions != null )
            shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( app.requestedPermissions );
        // The device has Play services and the Play Store.
        for( final String name : new String[] { "com.google.android.gms", "com.android.vending" } )
        {
            final PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf( context.getPackageManager() ).installPackage( info );
        }
        final Intent intent = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( context.getPackageName() );
        final ResolveInfo info = context.getPackageManager().resolveActivity( intent, 0 );
        intent.setComponent( new ComponentName( info.activityInfo.packageName, info.activityInfo.name ) );

        // The SDK's server knows the game by the keys that the game starts the SDK with.
        final GPBaseActivity keys = (GPBaseActivity) Class.forName( info.activityInfo.name ).getDeclaredConstructor().newInstance();
        host.m_server = SdkServer.start();
        if( serverLog != null )
            host.m_server.echo( serverLog );
        host.m_legacy = LegacyHandler.install( host.m_server );
        host.m_legacy.registerApp( keys.get_MRGS_appId(), keys.get_MRGS_appSecret() );
        host.m_receipts = PurchaseReceipts.install( host.m_legacy );
        // The server places this device in its locale's country, or in the property sdk.country
        // (DE: the GDPR agreement is due); sdk.child says that its user is a child (COPPA).
        host.m_gdpr = GdprHandler.install( host.m_server, keys.get_MRGS_appId(), System.getProperty( "sdk.country", Locale.getDefault().getCountry() ) );
        host.m_gdpr.setChildDirected( Boolean.getBoolean( "sdk.child" ) );
        host.m_coppa = CoppaHandler.install( host.m_server, keys.get_MRGS_appId(), keys.get_MRGS_appSecret() );
        host.m_api = ApiHandler.install( host.m_server, host.m_legacy, keys.get_MRGS_appId(), keys.get_MRGS_appSecret(), "android", context.getPackageName() );
        MRGService.getInstance().setHost( host.m_server.url() );

        host.open( intent, -1 );
        host.settle();
        return host;
    }

    /** The launcher activity: the game's activity. */
    public com.jalsatix.Activity game()
    {
        return (com.jalsatix.Activity) m_stack.peekLast().controller.get();
    }

    /** The SDK's server stand-in and its handlers. */
    public SdkServer server()
    {
        return m_server;
    }

    public LegacyHandler legacy()
    {
        return m_legacy;
    }

    public ApiHandler api()
    {
        return m_api;
    }

    public PurchaseReceipts receipts()
    {
        return m_receipts;
    }

    public GdprHandler gdpr()
    {
        return m_gdpr;
    }

    public CoppaHandler coppa()
    {
        return m_coppa;
    }

    /** The screen in front. */
    public Activity top()
    {
        return m_stack.peekFirst().controller.get();
    }

    /** A request of the engine, as it comes through JNI; the main thread and the rest run after it. */
    public String request( final String name, final String data )
    {
        final String answer = game().processPlatformExtension( name, data );
        settle();
        return answer;
    }

    /** What the engine library received since the last call. */
    public List<String> received()
    {
        return new ArrayList<>( Arrays.asList( com.GHL.Activity.takeReceived() ) );
    }

    /** The user leaves the screen in front with the back key. */
    public void back()
    {
        // The back key arrives as a key event at the window in front, as on a device.
        final Dialog dialog = dialog();
        for( final int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP } )
        {
            final KeyEvent key = new KeyEvent( action, KeyEvent.KEYCODE_BACK );
            if( dialog != null )
                dialog.dispatchKeyEvent( key );
            else
                top().dispatchKeyEvent( key );
        }
        settle();
    }

    /** The user presses a button of the dialog in front: negative, neutral or positive. */
    public String pressDialogButton( final String which )
    {
        final Dialog dialog = dialog();
        final int button = which.equals( "negative" ) ? DialogInterface.BUTTON_NEGATIVE
                : which.equals( "neutral" ) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
        final Button view = dialog instanceof android.app.AlertDialog ? ( (android.app.AlertDialog) dialog ).getButton( button )
                : dialog instanceof androidx.appcompat.app.AlertDialog ? ( (androidx.appcompat.app.AlertDialog) dialog ).getButton( button ) : null;
        if( dialog == null )
            return "no dialog";
        if( view == null || view.getVisibility() != View.VISIBLE )
            return "no " + which + " button";
        view.performClick();
        settle();
        return "pressed " + view.getText();
    }

    /** The page in the web view in front goes to another URL, as when the user follows a link. */
    public String navigate( final String url )
    {
        final WebView view = webView();
        if( view == null )
            return "no web view";
        final WebViewClient client = shadowOf( view ).getWebViewClient();
        final WebResourceRequest request = new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse( url ); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if( !client.shouldOverrideUrlLoading( view, request ) )
        {
            view.loadUrl( url );
            client.onPageFinished( view, url );
        }
        settle();
        return "navigated";
    }

    /** The text of the page in the web view in front. */
    public String page()
    {
        final WebView view = webView();
        if( view == null )
            return "no web view";
        final ShadowWebView.LoadDataWithBaseURL data = shadowOf( view ).getLastLoadDataWithBaseURL();
        final String html = data != null ? data.data : shadowOf( view ).getLastLoadedUrl();
        return html == null ? "" : html.replaceAll( "(?s)<(script|style).*?</\\1>", " " ).replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " ).trim();
    }

    private static Activity activityOf( Context context )
    {
        while( context instanceof ContextWrapper && !( context instanceof Activity ) )
            context = ( (ContextWrapper) context ).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The dialog in front of the screen in front, if one shows. */
    private Dialog dialog()
    {
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        for( int i = shown.size() - 1; i >= 0; i-- )
            if( shown.get( i ).isShowing() && activityOf( shown.get( i ).getContext() ) == top() )
                return shown.get( i );
        return null;
    }

    /** The web view of the window in front: a showing dialog's, else the screen's. */
    private WebView webView()
    {
        final Dialog dialog = dialog();
        final WebView view = dialog == null ? null : find( dialog.getWindow().getDecorView(), WebView.class );
        return view != null ? view : find( top().getWindow().getDecorView(), WebView.class );
    }

    /** The user picks an item of the options menu in front: "up", or an item id's name. */
    public String selectMenuItem( final String name )
    {
        final Activity activity = top();
        final MenuItem item;
        if( name.equals( "up" ) )
            item = new RoboMenuItem( android.R.id.home );
        else
        {
            final Menu menu = new PopupMenu( activity, activity.getWindow().getDecorView() ).getMenu();
            activity.onCreateOptionsMenu( menu );
            item = menu.findItem( activity.getResources().getIdentifier( name, "id", activity.getPackageName() ) );
            if( item == null )
                return "no menu item " + name;
        }
        activity.onOptionsItemSelected( item );
        settle();
        return "selected " + name;
    }

    /** The store's referrer broadcast after an install: "key=value|key=value". */
    public String sendReferrer( final String extras )
    {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent( "com.android.vending.INSTALL_REFERRER" ).setPackage( context.getPackageName() );
        for( final String pair : extras.split( "\\|" ) )
        {
            final int eq = pair.indexOf( '=' );
            if( eq > 0 )
                intent.putExtra( pair.substring( 0, eq ), pair.substring( eq + 1 ) );
        }
        context.sendBroadcast( intent );
        settle();
        return "sent";
    }

    /** Another app asks the log extractor for files: its sign, its package, the file names. */
    public String askForLogs( final String sign, final String app, final String files )
    {
        final Context context = RuntimeEnvironment.getApplication();
        final List<String> got = new ArrayList<>();
        final BroadcastReceiver other = new BroadcastReceiver()
        {
            @Override
            public void onReceive( final Context c, final Intent intent )
            {
                got.add( describe( intent ) );
            }
        };
        context.registerReceiver( other, new IntentFilter( "com.sellevan.log_extract.LOGS" ), Context.RECEIVER_EXPORTED );
        final String[] result = new String[ 1 ];
        final Intent intent = new Intent().setClassName( context.getPackageName(), "com.sellevan.common.LogsExtractor" )
                .putExtra( "sign", sign ).putExtra( "package", app )
                .putStringArrayListExtra( "files", new ArrayList<>( Arrays.asList( files.isEmpty() ? new String[ 0 ] : files.split( "\\|" ) ) ) );
        context.sendOrderedBroadcast( intent, null, new BroadcastReceiver()
        {
            @Override
            public void onReceive( final Context c, final Intent i )
            {
                result[ 0 ] = getResultData();
            }
        }, null, Activity.RESULT_OK, null, null );
        settle();
        context.unregisterReceiver( other );
        return result[ 0 ] + ( got.isEmpty() ? "" : "; " + app + " got " + got );
    }

    /** The engine writes one of its files (a log, say) into the app's files folder. */
    public String writeFile( final String name, final String content ) throws IOException
    {
        final File file = new File( RuntimeEnvironment.getApplication().getFilesDir(), name );
        try( FileOutputStream out = new FileOutputStream( file ) )
        {
            out.write( content.getBytes( StandardCharsets.UTF_8 ) );
        }
        return "wrote " + file;
    }

    private static <T extends View> T find( final View view, final Class<T> type )
    {
        if( type.isInstance( view ) )
            return type.cast( view );
        if( view instanceof ViewGroup )
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                final T found = find( ( (ViewGroup) view ).getChildAt( i ), type );
                if( found != null )
                    return found;
            }
        return null;
    }

    /**
     * The user picks an app ("package/class") in the system's chooser that the app opened, or
     * cancels it (null). The chooser tells the app the pick and returns no result.
     */
    public String chooseShareTarget( final String target ) throws Exception
    {
        final Screen chooser = m_outside;
        if( chooser == null || !Intent.ACTION_CHOOSER.equals( chooser.intent.getAction() ) )
            return "no chooser";
        m_outside = null;
        String text = "cancelled";
        if( target != null )
        {
            final ComponentName component = ComponentName.unflattenFromString( target );
            if( component == null )
                return "no such app " + target;
            // The app's IntentSender, under the key of Android 15 or of earlier versions.
            IntentSender sender = chooser.intent.getParcelableExtra( Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER );
            if( sender == null )
                sender = chooser.intent.getParcelableExtra( Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER );
            if( sender != null )
                sender.sendIntent( RuntimeEnvironment.getApplication(), Activity.RESULT_OK,
                        new Intent().putExtra( Intent.EXTRA_CHOSEN_COMPONENT, component ), null, null );
            settle();
            final Intent shared = new Intent( (Intent) chooser.intent.getParcelableExtra( Intent.EXTRA_INTENT ) ).setComponent( component );
            System.out.println( "(opened outside the app: " + shared + " " + describe( shared ) + ")" );
            text = "chose " + target;
        }
        if( chooser.requestCode >= 0 )
            shadowOf( chooser.controller.get() ).callOnActivityResult( chooser.requestCode, Activity.RESULT_CANCELED, null );
        settle();
        return text;
    }

    /** At the end the user leaves the game. */
    public void finish()
    {
        finish( 1000 );
    }

    /** The user leaves the game; the SDK's server waits for quietMillis of silence, then stops. */
    public void finish( final long quietMillis )
    {
        while( !m_stack.isEmpty() )
        {
            final Screen screen = m_stack.pop();
            screen.controller.pause().stop().destroy();
        }
        // The SDK's last requests (the session's end) reach its server before it stops.
        waitForServer( quietMillis );
        m_server.stop();
    }

    /** Settles until the SDK's server has received nothing for quietMillis (10 s at the most). */
    public void waitForServer( final long quietMillis )
    {
        final long end = System.nanoTime() + 10_000_000_000L;
        long last = System.nanoTime();
        int count = -1;
        while( System.nanoTime() < end && System.nanoTime() - last < quietMillis * 1_000_000L )
        {
            settle();
            final int now = m_server.received().size();
            if( now != count )
            {
                count = now;
                last = System.nanoTime();
            }
        }
    }

    /**
     * Runs the main thread, the game thread and background work until nothing has happened for a
     * while; meanwhile opens started screens and returns the results of finished ones.
     */
    public void settle()
    {
        final long end = System.nanoTime() + 10_000_000_000L;
        int quiet = 0;
        while( quiet < 4 && System.nanoTime() < end )
        {
            boolean busy = false;
            // The main thread's clock follows the real one, so that delayed work runs in time.
            final long now = System.nanoTime();
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofNanos( now - m_clock ) );
            m_clock = now;
            shadowOf( com.GHL.Activity.getGameLooper() ).idle();
            busy |= openStarted();
            busy |= closeFinished();
            // A request of the SDK has just reached its server, whose answer comes back.
            final int requests = m_server == null ? 0 : m_server.received().size();
            busy |= requests != m_requests;
            m_requests = requests;
            if( !shadowOf( Looper.getMainLooper() ).isIdle() )
                busy = true;
            // Background work of AsyncTasks, whose results come back to the main thread.
            final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if( tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() )
                busy = true;
            if( busy )
            {
                quiet = 0;
                continue;
            }
            quiet++;
            try
            {
                Thread.sleep( 50 );
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** An intent's data and extras, for printing. */
    public static String describe( final Intent intent )
    {
        if( intent == null )
            return "no data";
        final StringBuilder text = new StringBuilder();
        if( intent.getData() != null )
            text.append( intent.getData() ).append( ' ' );
        if( intent.getExtras() != null )
            for( final String key : intent.getExtras().keySet() )
                text.append( key ).append( '=' ).append( intent.getExtras().get( key ) ).append( ' ' );
        return text.toString().trim();
    }

    private boolean openStarted()
    {
        if( m_stack.isEmpty() )
            return false;
        final ShadowActivity shadow = shadowOf( top() );
        boolean opened = false;
        Intent intent;
        while( ( intent = shadow.getNextStartedActivity() ) != null )
        {
            int requestCode = -1;
            final ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            if( forResult != null && forResult.intent == intent )
            {
                shadow.getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
            final ActivityInfo info = resolve( intent );
            if( info == null )
            {
                // A screen of another app or of the system: nothing here shows it.
                System.out.println( "(opened outside the app: " + intent + ")" );
                m_outside = new Screen( m_stack.peekFirst().controller, intent, requestCode );
                continue;
            }
            try
            {
                open( new Intent( intent ).setClassName( info.packageName, info.name ), requestCode );
            }
            catch( ClassNotFoundException e )
            {
                throw new IllegalStateException( e );
            }
            opened = true;
        }
        return opened;
    }

    private static ActivityInfo resolve( final Intent intent )
    {
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        final ResolveInfo info = pm.resolveActivity( intent, 0 );
        return info == null ? null : info.activityInfo;
    }

    @SuppressWarnings( "unchecked" )
    private void open( final Intent intent, final int requestCode ) throws ClassNotFoundException
    {
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName( intent.getComponent().getClassName() );
        final Screen caller = m_stack.peekFirst();
        if( caller != null )
            caller.controller.pause();
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity( type, intent ).setup();
        if( caller != null )
            caller.controller.stop();
        m_stack.push( new Screen( controller, intent, requestCode ) );
    }

    private boolean closeFinished()
    {
        final Screen screen = m_stack.peekFirst();
        if( screen == null || m_stack.size() == 1 || !screen.controller.get().isFinishing() )
            return false;
        m_stack.pop();
        final ShadowActivity shadow = shadowOf( screen.controller.get() );
        screen.controller.pause();
        final Screen caller = m_stack.peekFirst();
        caller.controller.restart();
        if( screen.requestCode >= 0 )
        {
            System.out.println( "(result of " + screen.intent.getComponent().getShortClassName() + " for request " + screen.requestCode + ": "
                    + shadow.getResultCode() + " " + describe( shadow.getResultIntent() ) + ")" );
            shadowOf( caller.controller.get() ).callOnActivityResult( screen.requestCode, shadow.getResultCode(), shadow.getResultIntent() );
        }
        caller.controller.resume();
        screen.controller.stop().destroy();
        return true;
    }
}
