/*
 * Stand-in for Huawei's task (com.huawei.hmf:tasks) Task: the pending result of an HMS call. It
 * completes once, with a result or an exception; Tasks.await waits for that.
 */
package com.huawei.hmf.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Task<TResult>
{
    private final CountDownLatch m_done = new CountDownLatch( 1 );
    private volatile TResult m_result;
    private volatile Exception m_exception;

    Task()
    {
    }

    /** Completes the task with a result; only the first completion counts. */
    synchronized void complete( final TResult result, final Exception exception )
    {
        if( m_done.getCount() == 0 )
            return;
        m_result = result;
        m_exception = exception;
        m_done.countDown();
    }

    boolean await( final long timeout, final TimeUnit unit ) throws InterruptedException
    {
        return m_done.await( timeout, unit );
    }

    TResult result()
    {
        return m_result;
    }

    Exception exception()
    {
        return m_exception;
    }

    /** A task of the HMS stand-ins that is already complete. */
    public static <TResult> Task<TResult> completed( final TResult result, final Exception exception )
    {
        final Task<TResult> task = new Task<>();
        task.complete( result, exception );
        return task;
    }
}
