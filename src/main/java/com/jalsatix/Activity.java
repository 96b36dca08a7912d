/*
 * Extends the base activity with one list of plug-in extensions that all instances share.
 * Extensions are added through a static registration call. Each lifecycle callback runs the base
 * implementation first and then forwards the event to every extension in registration order.
 * Activity results and string requests go the other way: the first extension that claims one ends
 * the walk, and later extensions never see it.
 */
package com.jalsatix;

import android.content.Intent;
import android.os.Bundle;

import com.GHL.Log;

import java.util.ArrayList;

public class Activity extends com.GHL.Activity
{
    /**
     * Static, so an extension registered before any activity exists is seen by every later
     * instance. The lifecycle forwarding methods lock on this list while walking it.
     */
    private static ArrayList<PlatformExtension> m_platform_extensions = new ArrayList<PlatformExtension>();

    public Activity()
    {
        super();
    }

    /**
     * Appends without checking for duplicates, so registering the same extension twice makes it
     * receive every event twice.
     */
    public static void registerPlatformExtension( final PlatformExtension ext )
    {
        m_platform_extensions.add( ext );
    }

    /**
     * Only logs the exception. It does not rethrow it or notify extensions.
     */
    public void onError( final Exception exp )
    {
        Log.e( "activity", "Error : " + exp );
    }

    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        // Stops at the first extension that returns true, so neither later extensions nor the base
        // class see a request code that was already consumed. The base handler runs only when no
        // extension claims the result.
        for( PlatformExtension ext : m_platform_extensions )
        {
            if( ext.onActivityResult( this, requestCode, resultCode, data ) )
                return;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        synchronized( m_platform_extensions )
        {
            for( PlatformExtension ext : m_platform_extensions )
            {
                ext.onActivityCreated( this, savedInstanceState );
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        synchronized( m_platform_extensions )
        {
            for( PlatformExtension ext : m_platform_extensions )
            {
                ext.onActivityDestroyed( this );
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        synchronized( m_platform_extensions )
        {
            for( PlatformExtension ext : m_platform_extensions )
            {
                ext.onActivityPaused( this );
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        synchronized( m_platform_extensions )
        {
            for( PlatformExtension ext : m_platform_extensions )
            {
                ext.onActivityResumed( this );
            }
        }
    }

    @Override
    public void onSaveInstanceState( final Bundle outState )
    {
        super.onSaveInstanceState( outState );
        synchronized( m_platform_extensions )
        {
            for( PlatformExtension ext : m_platform_extensions )
            {
                ext.onActivitySaveInstanceState( this, outState );
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        synchronized( m_platform_extensions )
        {
            for( PlatformExtension ext : m_platform_extensions )
            {
                ext.onActivityStarted( this );
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        synchronized( m_platform_extensions )
        {
            for( PlatformExtension ext : m_platform_extensions )
            {
                ext.onActivityStopped( this );
            }
        }
    }

    /**
     * Asks each extension in registration order and returns the first non-null string without
     * asking the rest. Null means no extension recognized the request name.
     */
    public String processPlatformExtension( final String ext, final String data )
    {
        synchronized( m_platform_extensions )
        {
            for( PlatformExtension e : m_platform_extensions )
            {
                String ret = e.process( this, ext, data );
                if( ret != null )
                    return ret;
            }
        }
        return null;
    }
}
