/*
 * Stand-in for Play Games' Player (play-services-games): a player's id, name and icon.
 */
package com.google.android.gms.games;

import android.net.Uri;

/**
 * A plain class here, where the real Player is an interface.
 */
public class Player
{
    private final String m_id;
    private final String m_display_name;
    private final Uri m_icon;

    Player( final String id, final String displayName, final Uri icon )
    {
        m_id = id;
        m_display_name = displayName;
        m_icon = icon;
    }

    public String getPlayerId()
    {
        return m_id;
    }

    public String getDisplayName()
    {
        return m_display_name;
    }

    public boolean hasIconImage()
    {
        return m_icon != null;
    }

    public Uri getIconImageUri()
    {
        return m_icon;
    }
}
