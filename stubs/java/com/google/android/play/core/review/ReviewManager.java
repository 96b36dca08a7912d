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

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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
        final boolean installed = storeInstalled();
        return Tasks.call( () -> {
            if( !installed )
                throw new ApiException( new Status( CommonStatusCodes.API_NOT_CONNECTED, "the Play Store app is not installed" ) );
            return new ReviewInfo( System.currentTimeMillis() );
        } );
    }

    public Task<Void> launchReviewFlow( final Activity activity, final ReviewInfo reviewInfo )
    {
        return Tasks.call( () -> {
            if( reviewInfo == null )
                throw new IllegalArgumentException( "no ReviewInfo from requestReviewFlow" );
            return null;
        } );
    }
}
