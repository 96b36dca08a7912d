/*
 * Part of the Play Games stand-in (play-services-games): the leaderboards and achievements screens
 * that getAllLeaderboardsIntent / getAchievementsIntent open. It lists what StandInGamesRecord
 * keeps and stays until the user leaves it (RESULT_CANCELED, as the Games screens end). Must be
 * declared in the manifest.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeSet;

public class StandInGamesListActivity extends Activity
{
    static final String EXTRA_KIND = "standin_games_list";
    static final String LEADERBOARDS = "leaderboards";
    static final String ACHIEVEMENTS = "achievements";

    static Intent intent( final Context context, final String kind )
    {
        return new Intent( context, StandInGamesListActivity.class ).putExtra( EXTRA_KIND, kind );
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        final StringBuilder text = new StringBuilder();
        if( ACHIEVEMENTS.equals( getIntent().getStringExtra( EXTRA_KIND ) ) )
        {
            text.append( "Achievements unlocked\n" );
            for( final String id : new TreeSet<String>( StandInGamesRecord.unlockedAchievements( this ) ) )
                text.append( id ).append( '\n' );
        }
        else
        {
            text.append( "Leaderboards\n" );
            for( final Map.Entry<String, Long> entry : StandInGamesRecord.scores( this ).entrySet() )
                text.append( entry.getKey() ).append( ": " ).append( entry.getValue() ).append( '\n' );
        }
        final TextView view = new TextView( this );
        view.setText( text );
        final ScrollView scroll = new ScrollView( this );
        scroll.addView( view );
        setContentView( scroll );
    }
}
