/*
 * Stand-in for the native engine's activity (com.GHL.Activity). The engine is a host program that
 * is not part of this project: this plain replacement loads the engine library (the C stand-in in
 * stubs/native), runs a game thread, and leaves the rest to android.app.Activity.
 */
package com.GHL;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class Activity extends android.app.Activity
{
    private static boolean s_loaded = false;
    private static HandlerThread s_game_thread;
    private static Handler s_game_handler;

    public Activity()
    {
        super();
    }

    public static synchronized void ensureLoadLibraryForContext( final Context context )
    {
        if( !s_loaded )
        {
            System.loadLibrary( "engine" );
            s_loaded = true;
        }
    }

    public void ensureLoadLibrary()
    {
        ensureLoadLibraryForContext( getApplicationContext() );
    }

    /** The engine's game thread, where native callbacks run. */
    public static synchronized Looper getGameLooper()
    {
        if( s_game_thread == null )
        {
            s_game_thread = new HandlerThread( "GameThread" );
            s_game_thread.start();
            s_game_handler = new Handler( s_game_thread.getLooper() );
        }
        return s_game_thread.getLooper();
    }

    public void runOnGameThread( final Runnable r )
    {
        getGameLooper();
        s_game_handler.post( r );
    }

    /** Native code asks for the store's review screen; the engine's own activity has none. */
    public boolean showAppReview( final long delegate )
    {
        return false;
    }

    /** What the engine library received since the last call, one line each (engine stand-in). */
    public static native String[] takeReceived();
}
