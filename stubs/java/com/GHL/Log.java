/*
 * Stand-in for the native engine's logger (com.GHL.Log): the engine is a host that is not part of
 * this project. This plain replacement writes to Android's log.
 */
package com.GHL;

public final class Log
{
    private Log()
    {
    }

    public static void d( final String tag, final String msg )
    {
        android.util.Log.d( tag, msg );
    }

    public static void i( final String tag, final String msg )
    {
        android.util.Log.i( tag, msg );
    }

    public static void w( final String tag, final String msg )
    {
        android.util.Log.w( tag, msg );
    }

    public static void e( final String tag, final String msg )
    {
        android.util.Log.e( tag, msg );
    }
}
