/*
 * Stand-in for Play Games' AchievementsClient (play-services-games): achievements unlocked while
 * signed in are kept (StandInGamesRecord), and the achievements screen (StandInGamesListActivity)
 * lists them.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.StandInDeviceAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient
{
    private final Context m_context;

    AchievementsClient( final Context context )
    {
        m_context = context;
    }

    /** Sent and not waited for: an unlock sent while signed out is lost. */
    public void unlock( final String achievementId )
    {
        if( StandInDeviceAccount.isSignedIn( m_context ) )
            StandInGamesRecord.unlock( m_context, achievementId );
    }

    public Task<Intent> getAchievementsIntent()
    {
        return StandInGamesTasks.signedIn( m_context, new StandInGamesTasks.Work<Intent>()
        {
            @Override
            public Intent run()
            {
                return StandInGamesListActivity.intent( m_context, StandInGamesListActivity.ACHIEVEMENTS );
            }
        } );
    }
}
