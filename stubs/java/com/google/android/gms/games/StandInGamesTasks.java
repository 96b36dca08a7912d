/*
 * Part of the Play Games stand-in (play-services-games): Tasks that complete on the main looper,
 * as the Games clients' work finishes after the call that started it. Every call needs the app
 * signed in (StandInDeviceAccount); otherwise it fails with ApiException SIGN_IN_REQUIRED.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.StandInDeviceAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

final class StandInGamesTasks
{
    interface Work<T>
    {
        T run();
    }

    private StandInGamesTasks()
    {
    }

    static <T> Task<T> signedIn( final Context context, final Work<T> work )
    {
        return Tasks.call( () -> {
            if( !StandInDeviceAccount.isSignedIn( context ) )
                throw new ApiException( new Status( CommonStatusCodes.SIGN_IN_REQUIRED, "no account is signed in" ) );
            return work.run();
        } );
    }
}
