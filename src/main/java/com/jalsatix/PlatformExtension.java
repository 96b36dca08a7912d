package com.jalsatix;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of every platform extension. The activity hands each lifecycle step, activity result and
 * native request to the registered extensions; an extension overrides only what it needs.
 */
public class PlatformExtension
{
    public PlatformExtension()
    {
    }

    /**
     * Sends a late answer to the native game under the request's name.
     */
    public static native void nativeResponse( final String name, final String data );

    /**
     * Returns null for names this extension does not own.
     */
    public String process( final Activity activity, final String ext, final String data )
    {
        return null;
    }

    public boolean onActivityResult( final Activity activity, final int requestCode, final int resultCode, final Intent data )
    {
        return false;
    }

    public void onActivityCreated( final Activity activity, final Bundle savedInstanceState )
    {
    }

    public void onActivityDestroyed( final Activity activity )
    {
    }

    public void onActivityPaused( final Activity activity )
    {
    }

    public void onActivityResumed( final Activity activity )
    {
    }

    public void onActivityStarted( final Activity activity )
    {
    }

    public void onActivityStopped( final Activity activity )
    {
    }

    public void onActivitySaveInstanceState( final Activity activity, final Bundle outState )
    {
    }
}
