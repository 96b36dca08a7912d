/*
 * Stand-in for Play Games' LeaderboardsClient (play-services-games): scores sent while signed in
 * are kept (StandInGamesRecord), and the leaderboards screen (StandInGamesListActivity) lists them.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.StandInDeviceAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient
{
    private final Context m_context;

    LeaderboardsClient( final Context context )
    {
        m_context = context;
    }

    /** Sent and not waited for: a score sent while signed out is lost. */
    public void submitScore( final String leaderboardId, final long score )
    {
        if( StandInDeviceAccount.isSignedIn( m_context ) )
            StandInGamesRecord.submitScore( m_context, leaderboardId, score );
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return StandInGamesTasks.signedIn( m_context, new StandInGamesTasks.Work<Intent>()
        {
            @Override
            public Intent run()
            {
                return StandInGamesListActivity.intent( m_context, StandInGamesListActivity.LEADERBOARDS );
            }
        } );
    }
}
