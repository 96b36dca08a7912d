/*
 * Stand-in for Play services' AppSetIdInfo (play-services-appset): the app set id that AppSet's
 * client answers with.
 */
package com.google.android.gms.appset;

public final class AppSetIdInfo
{
    private final String m_id;

    AppSetIdInfo( final String id )
    {
        m_id = id;
    }

    public String getId()
    {
        return m_id;
    }
}
