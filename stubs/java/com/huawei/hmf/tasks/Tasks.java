/*
 * Stand-in for Huawei's task (com.huawei.hmf:tasks) Tasks: waiting for a Task off the main thread
 * (the stand-ins' tasks are complete when made, so it never times out).
 */
package com.huawei.hmf.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks
{
    private Tasks()
    {
    }

    /** The task's result; its exception comes wrapped in an ExecutionException. */
    public static <TResult> TResult await( final Task<TResult> task, final long timeout, final TimeUnit unit ) throws ExecutionException, InterruptedException, TimeoutException
    {
        if( Looper.myLooper() == Looper.getMainLooper() )
            throw new IllegalStateException( "await must not be called on the UI thread" );
        if( task.exception() != null )
            throw new ExecutionException( task.exception() );
        return task.result();
    }
}
