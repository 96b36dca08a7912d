/*
 * Stand-in for Play Games' PlayerBuffer (play-services-games): a loaded list of players.
 */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public class PlayerBuffer
{
    private final List<Player> m_players;

    PlayerBuffer( final List<Player> players )
    {
        m_players = new ArrayList<Player>( players );
    }

    public int getCount()
    {
        return m_players.size();
    }

    public Player get( final int position )
    {
        return m_players.get( position );
    }

    /** The real buffer frees its data holder here; the list needs nothing freed. */
    public void release()
    {
    }
}
