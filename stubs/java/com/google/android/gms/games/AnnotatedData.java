/*
 * Stand-in for Play Games' AnnotatedData (play-services-games): the data a load gave back.
 */
package com.google.android.gms.games;

public class AnnotatedData<T>
{
    private final T m_data;

    AnnotatedData( final T data )
    {
        m_data = data;
    }

    public T get()
    {
        return m_data;
    }
}
