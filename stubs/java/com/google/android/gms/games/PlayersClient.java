/*
 * Stand-in for Play Games' PlayersClient (play-services-games): the signed-in player, made from
 * the signed-in account (StandInDeviceAccount) and a player id kept per install, and the player's
 * friends from the stand-in's own data (StandInGamesRecord).
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.StandInDeviceAccount;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class PlayersClient
{
    private final Context m_context;

    PlayersClient( final Context context )
    {
        m_context = context;
    }

    public Task<Player> getCurrentPlayer()
    {
        return StandInGamesTasks.signedIn( m_context, new StandInGamesTasks.Work<Player>()
        {
            @Override
            public Player run()
            {
                return new Player( StandInGamesRecord.playerId( m_context ), StandInDeviceAccount.displayName( m_context ), StandInDeviceAccount.photoUrl( m_context ) );
            }
        } );
    }

    /** At most pageSize friends. The stand-in's list is local, so forceReload changes nothing. */
    public Task<AnnotatedData<PlayerBuffer>> loadFriends( final int pageSize, final boolean forceReload )
    {
        return StandInGamesTasks.signedIn( m_context, new StandInGamesTasks.Work<AnnotatedData<PlayerBuffer>>()
        {
            @Override
            public AnnotatedData<PlayerBuffer> run()
            {
                final List<Player> friends = StandInGamesRecord.friends( m_context );
                return new AnnotatedData<PlayerBuffer>( new PlayerBuffer( friends.subList( 0, Math.min( Math.max( pageSize, 0 ), friends.size() ) ) ) );
            }
        } );
    }
}
