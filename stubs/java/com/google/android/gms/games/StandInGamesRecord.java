/*
 * Part of the Play Games stand-in (play-services-games): what the Games stand-in keeps for this
 * install in the SharedPreferences file "games_standin": the player's id, the best score sent to
 * each leaderboard (larger is better), the unlocked achievements, and the player's friends (the
 * stand-in's own data, made once per install). Readable here and shown by StandInGamesListActivity.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class StandInGamesRecord
{
    private static final String PREFS = "games_standin";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_SCORES = "scores";
    private static final String KEY_ACHIEVEMENTS = "achievements";
    private static final String KEY_FRIENDS = "friends";
    private static final int FRIEND_COUNT = 3;

    private StandInGamesRecord()
    {
    }

    private static SharedPreferences prefs( final Context context )
    {
        return context.getApplicationContext().getSharedPreferences( PREFS, Context.MODE_PRIVATE );
    }

    private static String newPlayerId()
    {
        return "g" + new BigInteger( 64, new SecureRandom() ).toString();
    }

    public static synchronized String playerId( final Context context )
    {
        final SharedPreferences prefs = prefs( context );
        String id = prefs.getString( KEY_PLAYER_ID, null );
        if( id == null )
        {
            id = newPlayerId();
            prefs.edit().putString( KEY_PLAYER_ID, id ).apply();
        }
        return id;
    }

    /** Best score per leaderboard id. */
    public static synchronized Map<String, Long> scores( final Context context )
    {
        final Map<String, Long> result = new TreeMap<String, Long>();
        try
        {
            final JSONObject json = new JSONObject( prefs( context ).getString( KEY_SCORES, "{}" ) );
            final Iterator<String> keys = json.keys();
            while( keys.hasNext() )
            {
                final String key = keys.next();
                result.put( key, json.getLong( key ) );
            }
        }
        catch( JSONException ex )
        {
            throw new IllegalStateException( ex );
        }
        return result;
    }

    public static synchronized Set<String> unlockedAchievements( final Context context )
    {
        return Collections.unmodifiableSet( new HashSet<String>( prefs( context ).getStringSet( KEY_ACHIEVEMENTS, Collections.<String>emptySet() ) ) );
    }

    /**
     * A score that does not beat the kept best is dropped, so a leaderboard set in Play Games to
     * rank lower scores first keeps its highest score here instead of its lowest.
     */
    static synchronized void submitScore( final Context context, final String leaderboardId, final long score )
    {
        final Map<String, Long> scores = scores( context );
        final Long best = scores.get( leaderboardId );
        if( best != null && best >= score )
            return;
        scores.put( leaderboardId, score );
        prefs( context ).edit().putString( KEY_SCORES, new JSONObject( scores ).toString() ).apply();
    }

    static synchronized void unlock( final Context context, final String achievementId )
    {
        final Set<String> unlocked = new HashSet<String>( unlockedAchievements( context ) );
        if( unlocked.add( achievementId ) )
            prefs( context ).edit().putStringSet( KEY_ACHIEVEMENTS, unlocked ).apply();
    }

    /** The player's friends, made the first time they are asked for. */
    static synchronized List<Player> friends( final Context context )
    {
        final SharedPreferences prefs = prefs( context );
        try
        {
            String stored = prefs.getString( KEY_FRIENDS, null );
            if( stored == null )
            {
                // The three friends with random names are made on this device and kept. In Play
                // Games the list comes from the player's account, and loading it needs the
                // player's consent to share friends.
                final SecureRandom random = new SecureRandom();
                final JSONArray made = new JSONArray();
                for( int ii = 0; ii < FRIEND_COUNT; ii++ )
                {
                    final JSONObject friend = new JSONObject();
                    friend.put( "id", newPlayerId() );
                    friend.put( "name", "Friend " + ( 1000 + random.nextInt( 9000 ) ) );
                    made.put( friend );
                }
                stored = made.toString();
                prefs.edit().putString( KEY_FRIENDS, stored ).apply();
            }
            final JSONArray json = new JSONArray( stored );
            final List<Player> result = new ArrayList<Player>();
            for( int ii = 0; ii < json.length(); ii++ )
            {
                final JSONObject friend = json.getJSONObject( ii );
                result.add( new Player( friend.getString( "id" ), friend.getString( "name" ), null ) );
            }
            return result;
        }
        catch( JSONException ex )
        {
            throw new IllegalStateException( ex );
        }
    }
}
