/*
 * Stand-in for Android's part of running the app on a device, on Robolectric: it creates the
 * launcher activity that the manifest names and takes it through its lifecycle, opens the screens
 * that the app starts for a result and hands their results back, and lets the main thread, the
 * engine's game thread and background work run. The start (Launcher) and the tests use it.
 */
package com.GHL.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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
    private final List<String> m_received = new ArrayList<>();

    private Host()
    {
    }

    /** Starts the app as the device's launcher does: the MAIN/LAUNCHER activity of the manifest. */
    public static Host start() throws Exception
    {
        final Host host = new Host();
        final android.content.Context context = RuntimeEnvironment.getApplication();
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
        host.open( intent, -1 );
        host.settle();
        return host;
    }

    /** The launcher activity: the game's activity. */
    public com.jalsatix.Activity game()
    {
        return (com.jalsatix.Activity) m_stack.peekLast().controller.get();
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
        m_received.addAll( Arrays.asList( com.GHL.Activity.takeReceived() ) );
        final List<String> result = new ArrayList<>( m_received );
        m_received.clear();
        return result;
    }

    /** The user leaves the screen in front with the back key. */
    public void back()
    {
        top().onBackPressed();
        settle();
    }

    /** At the end the user leaves the game. */
    public void finish()
    {
        while( !m_stack.isEmpty() )
        {
            final Screen screen = m_stack.pop();
            screen.controller.pause().stop().destroy();
        }
        settle();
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
            shadowOf( Looper.getMainLooper() ).idle();
            shadowOf( com.GHL.Activity.getGameLooper() ).idle();
            busy |= openStarted();
            busy |= closeFinished();
            if( !shadowOf( Looper.getMainLooper() ).isIdle() )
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
            shadowOf( caller.controller.get() ).callOnActivityResult( screen.requestCode, shadow.getResultCode(), shadow.getResultIntent() );
        caller.controller.resume();
        screen.controller.stop().destroy();
        return true;
    }
}
