/*
 * Stand-in for Play Games' Games entry point (play-services-games, v1 API): makes the clients for
 * a signed-in account.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Each factory only null-checks the account and then ignores it, unlike the real Games clients,
 * which act for the given account.
 */
public final class Games
{
    private Games()
    {
    }

    private static android.content.Context checked( final Activity activity, final GoogleSignInAccount account )
    {
        if( account == null )
            throw new NullPointerException( "a signed-in account is needed" );
        return activity.getApplicationContext();
    }

    public static PlayersClient getPlayersClient( final Activity activity, final GoogleSignInAccount account )
    {
        return new PlayersClient( checked( activity, account ) );
    }

    public static AchievementsClient getAchievementsClient( final Activity activity, final GoogleSignInAccount account )
    {
        return new AchievementsClient( checked( activity, account ) );
    }

    public static LeaderboardsClient getLeaderboardsClient( final Activity activity, final GoogleSignInAccount account )
    {
        return new LeaderboardsClient( checked( activity, account ) );
    }
}
