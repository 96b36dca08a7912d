/*
 * Stand-in for Play In-App Review's ReviewManagerFactory (play review library).
 */
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory
{
    private ReviewManagerFactory()
    {
    }

    public static ReviewManager create( final Context context )
    {
        return new ReviewManager( context.getApplicationContext() );
    }
}
