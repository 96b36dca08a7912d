/*
 * Stand-in for Huawei's task (com.huawei.hmf:tasks) Task: the result of an HMS call, or the
 * exception that stopped it. The HMS stand-ins answer at once, so a task is complete when made.
 */
package com.huawei.hmf.tasks;

public class Task<TResult>
{
    private final TResult m_result;
    private final Exception m_exception;

    private Task( final TResult result, final Exception exception )
    {
        m_result = result;
        m_exception = exception;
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
        return new Task<>( result, exception );
    }
}
