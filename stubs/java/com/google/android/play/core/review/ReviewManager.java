/*
 * Stand-in for Play In-App Review's ReviewManager (play review library). The review flow is the
 * Play Store's: requestReviewFlow fails when the Play Store app (package "com.android.vending") is
 * not installed on the device, as the package manager reports it, and otherwise gives a
 * ReviewInfo. launchReviewFlow shows no screen here and completes, as the real flow completes
 * whether or not the user reviews. Tasks complete on the main looper.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ReviewManager
{
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context m_context;

    ReviewManager( final Context context )
    {
        m_context = context;
    }

    private boolean storeInstalled()
    {
        try
        {
            m_context.getPackageManager().getPackageInfo( PLAY_STORE_PACKAGE, 0 );
            return true;
        }
        catch( PackageManager.NameNotFoundException ex )
        {
            return false;
        }
    }

    public Task<ReviewInfo> requestReviewFlow()
    {
        final TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<ReviewInfo>();
        final boolean installed = storeInstalled();
        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                if( installed )
                    source.setResult( new ReviewInfo( System.currentTimeMillis() ) );
                else
                    source.setException( new ApiException( new Status( CommonStatusCodes.API_NOT_CONNECTED, "the Play Store app is not installed" ) ) );
            }
        } );
        return source.getTask();
    }

    public Task<Void> launchReviewFlow( final Activity activity, final ReviewInfo reviewInfo )
    {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                if( reviewInfo == null )
                    source.setException( new IllegalArgumentException( "no ReviewInfo from requestReviewFlow" ) );
                else
                    source.setResult( null );
            }
        } );
        return source.getTask();
    }
}
