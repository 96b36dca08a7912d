/*
 * Bridges native requests to Google Play Games. Requests arrive through process, which starts
 * sign-in, score and achievement submission, friend loading, leaderboard or achievement screens,
 * and sign-out. Login, friends and logout outcomes come back later as nativeResponse calls under
 * the same request name. Sign-in chains two asynchronous steps: it first obtains a
 * GoogleSignInAccount, either silently or through the sign-in activity whose result returns via
 * onActivityResult, and then loads the current Player. Only a loaded player counts as logged in.
 * m_activity is set only in onActivityCreated, and the account, player and sign-in client fields
 * are the state every operation shares.
 */
package com.jalsatix;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.GHL.Log;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPSPlatformExtension extends PlatformExtension
{
    /**
     * Request codes for launched screens and resolutions. onActivityResult matches on them to tell
     * which flow returned. They must differ from codes other extensions claim, because the first
     * extension that returns true consumes the result.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int REQUEST_LEADERBOARD = 9002;
    private static final int REQUEST_ACHIEVEMENTS = 9003;
    private static final int REQUEST_RESOLVE_FRIENDS = 9004;
    private static final int REQUEST_RESOLVE_PLAYER = 9005;
    private static final String TAG = "GPGS";
    /**
     * Used as the context for every Games client and as the host for launched screens.
     */
    private Activity m_activity = null;
    private GoogleSignInClient m_signin_client = null;
    /**
     * Set once a sign-in task yields an account. Every Games client is built from it.
     */
    private GoogleSignInAccount m_account = null;
    /**
     * Non-null only after the current player has loaded. get_player, send_scores,
     * send_achievements and show_ui treat it as the logged-in flag.
     */
    private Player m_player = null;

    /**
     * A task that is not yet successful, whether still running or already failed, gets a listener,
     * and true is returned at once. Any failure is reported later as a "GPSLogin" failure. So true
     * means "succeeded or still pending", not "signed in". False comes only from a task that
     * already succeeded but gave no usable account.
     */
    private boolean handleSignInResult( @NotNull Task<GoogleSignInAccount> task )
    {
        if( task.isSuccessful() )
            return processFinishedTask( task );
        else
        {
            task.addOnCompleteListener( new OnCompleteListener<GoogleSignInAccount>()
            {
                @Override
                public void onComplete( Task<GoogleSignInAccount> task )
                {
                    if( !processFinishedTask( task ) )
                        nativeResponse( "GPSLogin", "failed" );
                }
            } );
        }
        return true;
    }

    /**
     * Second sign-in step. process_load_player reports the "GPSLogin" result once the player is
     * known. If building the request throws, "failed" is reported at once.
     */
    private void load_player()
    {
        try
        {
            Log.i( TAG, "load_player" );
            final Task<Player> task = Games.getPlayersClient( m_activity, m_account ).getCurrentPlayer();
            if( task.isSuccessful() )
                process_load_player( task );
            else
            {
                task.addOnCompleteListener( new OnCompleteListener<Player>()
                {
                    @Override
                    public void onComplete( @NotNull Task<Player> task )
                    {
                        process_load_player( task );
                    }
                } );
            }
        }
        catch( Exception ex )
        {
            Log.e( TAG, "signIn failed: " + ex.toString() );
            nativeResponse( "GPSLogin", "failed" );
        }
    }

    /**
     * getResult rethrows the task's failure as ApiException, which is logged with its status code
     * and turned into false. A null account also gives false. Only a real account moves on to
     * load_player, whose outcome is reported asynchronously.
     */
    private boolean processFinishedTask( @NotNull Task<GoogleSignInAccount> task )
    {
        try
        {
            m_account = task.getResult( ApiException.class );

            if( m_account == null )
                return false;

            load_player();
            return true;
        }
        catch( com.google.android.gms.common.api.ApiException apiException )
        {
            Log.e( TAG, "signIn failed: " + apiException.getStatusCode() + "/" + GoogleSignInStatusCodes.getStatusCodeString( apiException.getStatusCode() ) );
        }
        return false;
    }

    /**
     * Sends a JSON array with one object per friend, holding name, id and, when an icon exists, an
     * avatar URI. For example, a single friend without an icon gives [{"name":...,"id":...}] with
     * no avatar key.
     */
    private void process_load_friends( @NotNull Task<AnnotatedData<PlayerBuffer>> task )
    {
        try
        {
            final PlayerBuffer pbuf = task.getResult( ApiException.class ).get();

            final JSONArray result = new JSONArray();

            final int count = pbuf.getCount();
            Log.i( TAG, "process_load_friends: " + count );

            for( int ii = 0; ii < count; ii++ )
            {
                final Player player = pbuf.get( ii );

                final JSONObject current = new JSONObject();

                //TODO: add more info:
                current.put( "name", player.getDisplayName() );
                current.put( "id", player.getPlayerId() );

                if( player.hasIconImage() )
                {
                    current.put( "avatar", player.getIconImageUri().toString() );
                }
                result.put( current );
            }
            // The buffer is released after its data has been copied into JSON. Players taken from
            // it must not be used after this point.
            pbuf.release();
            nativeResponse( "GPSGetFriends", result.toString() );
        }
        catch( ResolvableApiException ex )
        {
            // Caught before the generic handler because it carries a resolution screen. The screen
            // is launched with REQUEST_RESOLVE_FRIENDS, and onActivityResult retries get_friends
            // when it returns RESULT_OK. An empty list is still sent now, so this attempt gets an
            // answer.
            Log.e( TAG, "process_load_friends() failed, resolvable" );
            try
            {
                ex.startResolutionForResult( m_activity, REQUEST_RESOLVE_FRIENDS );
            }
            catch( Exception ex2 )
            {
                Log.e( TAG, ex2.toString() );
            }

            nativeResponse( "GPSGetFriends", "[]" );
        }
        catch( Exception ex )
        {
            Log.e( TAG, "process_load_friends() failed! " + ex.toString() );
            // Any other failure, including a null result, is also answered with an empty list.
            nativeResponse( "GPSGetFriends", "[]" );
        }
    }

    /**
     * Final sign-in step. The player stored here is what the other operations check. The
     * resolvable catch must come before the ApiException catch because it is a subclass. Its
     * resolution uses REQUEST_RESOLVE_PLAYER, after which onActivityResult repeats a silent
     * sign_in on RESULT_OK. "failed" is still reported for the current attempt.
     */
    private void process_load_player( @NotNull Task<Player> task )
    {
        try
        {
            m_player = task.getResult( ApiException.class );

            if( m_player == null )
                nativeResponse( "GPSLogin", "failed" );
            else
                nativeResponse( "GPSLogin", "success" );
        }
        catch( ResolvableApiException ex )
        {
            Log.e( TAG, "signIn failed, resolvable: " + ex.toString() );
            try
            {
                ex.startResolutionForResult( m_activity, REQUEST_RESOLVE_PLAYER );
            }
            catch( Exception ex2 )
            {
                Log.e( TAG, ex2.toString() );
            }

            nativeResponse( "GPSLogin", "failed" );
        }
        catch( com.google.android.gms.common.api.ApiException apiException )
        {
            Log.e( TAG, "signIn failed: " + apiException.getStatusCode() + "/" + GoogleSignInStatusCodes.getStatusCodeString( apiException.getStatusCode() ) );
            nativeResponse( "GPSLogin", "failed" );
        }
    }

    /**
     * The list is delivered only as a "GPSGetFriends" response. True means the load has started;
     * false means it could not start (for example, no signed-in account).
     */
    public boolean get_friends()
    {
        try
        {
            Log.i( TAG, "get_friends" );
            // Requests one page of at most 100 friends, and false lets cached data be used. Only
            // this first page is ever reported.
            final Task<AnnotatedData<PlayerBuffer>> task = Games.getPlayersClient( m_activity, m_account ).loadFriends( 100, false );
            if( task.isSuccessful() )
                process_load_friends( task );
            else
            {
                task.addOnCompleteListener( new OnCompleteListener<AnnotatedData<PlayerBuffer>>()
                {
                    @Override
                    public void onComplete( @NotNull Task<AnnotatedData<PlayerBuffer>> task )
                    {
                        process_load_friends( task );
                    }
                } );
            }
            return true;
        }
        catch( Exception ex )
        {
            Log.e( TAG, "get_friends() failed! " + ex.toString() );
        }
        return false;
    }

    /**
     * Answers synchronously with the loaded player's id, name and optional avatar. It returns null
     * when no player is loaded or the JSON fails. process hands this value back directly, so a
     * null for "GPSGetPlayer" makes the activity go on asking later extensions.
     */
    public String get_player()
    {
        try
        {
            if( m_player == null )
                return null;

            final JSONObject data = new JSONObject();

            //TODO: add more info:
            data.put( "id", m_player.getPlayerId() );
            data.put( "name", m_player.getDisplayName() );

            if( m_player.hasIconImage() )
            {
                final Uri uri = m_player.getIconImageUri();
                data.put( "avatar", uri.toString() );
            }
            return data.toString();
        }
        catch( Exception ex )
        {
            Log.e( TAG, "get_player() failed! " + ex.toString() );
        }
        return null;
    }

    /**
     * Any exception counts as unavailable.
     */
    public boolean is_available()
    {
        try
        {
            final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            return api.isGooglePlayServicesAvailable( m_activity ) == ConnectionResult.SUCCESS;
        }
        catch( Exception ex )
        {
        }
        return false;
    }

    /**
     * The account and player are cleared only when sign-out completes, so the logged-in checks
     * keep passing until then. Without a client there is nothing to sign out: the fields are
     * cleared and no "GPSLogout" response is sent. process has already answered "success" in both
     * cases.
     */
    public void logout()
    {
        try
        {
            if( m_signin_client == null )
            {
                m_account = null;
                m_player = null;
                return;
            }

            final Task<Void> task = m_signin_client.signOut();
            if( task.isSuccessful() )
            {
                m_account = null;
                m_player = null;
                Log.i( TAG, "logOut complete immediately" );
                nativeResponse( "GPSLogout", "success" );
            }
            else
            {
                task.addOnCompleteListener( new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete( @NotNull Task<Void> task )
                    {
                        m_account = null;
                        m_player = null;
                        nativeResponse( "GPSLogout", "success" );
                        Log.i( TAG, "logOut complete" );
                    }
                } );
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "logOut error: " + e.toString() );
        }
    }

    @Override
    public boolean onActivityResult( final Activity activity, final int requestCode, final int resultCode, final Intent data )
    {
        // The sign-in screen's result is turned into an account task whatever resultCode is. A
        // cancelled screen shows up as a failed task, which handleSignInResult reports as a
        // "GPSLogin" failure through its listener.
        if( requestCode == RC_SIGN_IN )
        {
            Log.i( TAG, "onActivityResult : " + requestCode + "/" + resultCode );
            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent( data );
            if( !handleSignInResult( task ) )
                nativeResponse( "GPSLogin", "failed" );
            return true;
        }
        else if( requestCode == REQUEST_LEADERBOARD )
            return true;
        else if( requestCode == REQUEST_ACHIEVEMENTS )
            return true;
        else if( requestCode == REQUEST_RESOLVE_PLAYER )
        {
            // After the user resolves the player problem, sign-in restarts silently. A cancelled
            // resolution only consumes the result, since "failed" was already sent.
            if( resultCode == Activity.RESULT_OK )
                sign_in( false );

            return true;
        }
        else if( requestCode == REQUEST_RESOLVE_FRIENDS )
        {
            if( resultCode == Activity.RESULT_OK )
                get_friends();

            return true;
        }
        // Unknown codes return false, so the activity offers them to later extensions or to its
        // base class.
        return false;
    }

    @Override
    public String process( final Activity activity, final String ext, final String data )
    {
        // These are the immediate answers. "progress" means a later "GPSLogin" or "GPSGetFriends"
        // response will follow. Unrecognized names return null so another extension can answer.
        if( ext.equals( "GPSLogin" ) )
        {
            // Only the exact data "force_ui" opens the sign-in screen. Any other value tries
            // silent sign-in and shows no availability dialogs.
            final boolean res = sign_in( data.equals( "force_ui" ) );
            if( res == false )
                return "failed";
            return "progress";
        }
        else if( ext.equals( "GPSGetPlayer" ) )
            return get_player();
        else if( ext.equals( "GPSSendScores" ) )
            return ( send_scores( data ) ) ? "success" : "failed";
        else if( ext.equals( "GPSSendAchievements" ) )
            return ( send_achievements( data ) ) ? "success" : "failed";
        else if( ext.equals( "GPSLogout" ) )
        {
            // Answers "success" at once, even though sign-out may still be running. When a client
            // exists, its completion also sends its own "GPSLogout" response.
            logout();
            return "success";
        }
        else if( ext.equals( "GPSGetFriends" ) )
            return ( !get_friends() ) ? "failed" : "progress";
        else if( ext.equals( "GPSShowUI" ) )
        {
            show_ui( data );
            return "success";
        }
        return null;
    }

    /**
     * Data is a JSON object that maps achievement ids to progress percentages, and only entries at
     * 100 or more are unlocked. For example, {"a":40,"b":100} unlocks only b. Unlocks are not
     * awaited, so true only means they were requested. A non-numeric value returns false, but
     * entries handled before it stay unlocked. A loaded player is required.
     */
    public boolean send_achievements( final String achievements )
    {
        try
        {
            if( m_player == null )
                return false;

            final AchievementsClient client = Games.getAchievementsClient( m_activity, m_account );

            final JSONObject data = new JSONObject( achievements );
            Iterator<String> iter = data.keys();
            while( iter.hasNext() )
            {
                final String current = iter.next();
                final long pct = data.getLong( current );
                if( pct < 100 )
                    continue;

                Log.i( TAG, "send_achievements : " + current );
                client.unlock( current );
            }
            return true;
        }
        catch( Exception ex )
        {
            Log.e( TAG, "send_scores() failed! " + ex.toString() );
        }
        return false;
    }

    /**
     * Data maps leaderboard ids to scores. For example, {"lb":1500} submits 1500 to lb. Every
     * entry is submitted without filtering, and submissions are not awaited. A parse error returns
     * false after the earlier entries have already been submitted. A loaded player is required.
     */
    public boolean send_scores( final String scores )
    {
        try
        {
            if( m_player == null )
                return false;

            final LeaderboardsClient client = Games.getLeaderboardsClient( m_activity, m_account );

            final JSONObject data = new JSONObject( scores );
            Iterator<String> iter = data.keys();
            while( iter.hasNext() )
            {
                final String current = iter.next();
                final long score = data.getLong( current );
                Log.i( TAG, "send_scores : " + current + "->" + score );

                client.submitScore( current, score );
            }
            return true;
        }
        catch( Exception ex )
        {
            Log.e( TAG, "send_scores() failed! " + ex.toString() );
        }
        return false;
    }

    /**
     * Used for availability errors the user cannot resolve. A null dialog means there is nothing
     * to show.
     */
    public void show_error( final int code, final int requestCode )
    {
        final Dialog error_dialog = GooglePlayServicesUtil.getErrorDialog( code, m_activity, requestCode );
        if( error_dialog != null )
            error_dialog.show();
    }

    /**
     * Only "leaderboards" and "achievements" open a screen, and other types do nothing. Failures
     * are only logged, because process has already answered "success".
     */
    public void show_ui( final String type )
    {
        try
        {
            if( m_player == null )
            {
                Log.e( TAG, "show_ui() failed! not connected" );
                return;
            }

            if( type.equals( "leaderboards" ) )
            {
                final Task<Intent> task = Games.getLeaderboardsClient( m_activity, m_account ).getAllLeaderboardsIntent();
                process_ui( task, REQUEST_LEADERBOARD );
            }
            else if( type.equals( "achievements" ) )
            {
                final Task<Intent> task = Games.getAchievementsClient( m_activity, m_account ).getAchievementsIntent();
                process_ui( task, REQUEST_ACHIEVEMENTS );
            }
        }
        catch( Exception ex )
        {
            Log.e( TAG, "show_ui() failed! " + ex.toString() );
        }
    }

    /**
     * Waits for the intent task when it is not yet successful, then launches the screen under the
     * given code so that onActivityResult consumes its result.
     */
    public void process_ui( final Task<Intent> task, final int code )
    {
        if( task.isSuccessful() )
            show_ui( task, code );
        else
        {
            task.addOnCompleteListener( new OnCompleteListener<Intent>()
            {
                @Override
                public void onComplete( @NonNull Task<Intent> task )
                {
                    show_ui( task, code );
                }
            } );
        }
    }

    /**
     * A failed intent task is logged and nothing is launched.
     */
    public void show_ui( final Task<Intent> task, final int code )
    {
        try
        {
            final Intent intent = task.getResult( ApiException.class );
            if( intent != null )
                m_activity.startActivityForResult( intent, code );
        }
        catch( com.google.android.gms.common.api.ApiException ex )
        {
            Log.e( TAG, "failed getResult for show_ui" + ex.toString() );
        }
    }

    /**
     * Returns true when sign-in was started or has already succeeded. It returns false when Play
     * services are unavailable or a silent attempt failed immediately. The final result arrives as
     * a "GPSLogin" response.
     */
    public boolean sign_in( final boolean show_ui )
    {
        try
        {
            if( is_available() == false )
            {
                if( show_ui )
                {
                    // Dialogs must be shown on the UI thread, so the resolvable case posts its
                    // dialog there. The non-resolvable case calls show_error directly. Both use
                    // RC_SIGN_IN as the request code.
                    final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( m_activity );
                    Log.w( TAG, "sign_in !is_available " + result );
                    if( GoogleApiAvailability.getInstance().isUserResolvableError( result ) )
                    {
                        Log.i( TAG, "sign_in isUserResolvableError" );
                        m_activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final Dialog error_dialog = GoogleApiAvailability.getInstance().getErrorDialog( m_activity, result, RC_SIGN_IN );
                                if( error_dialog != null )
                                    error_dialog.show();
                            }
                        } );
                    }
                    else
                        show_error( result, RC_SIGN_IN );
                }
                return false;
            }
            Log.i( TAG, "sign_in, use_ui: " + show_ui );

            final GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN )
                    .build();

            // Each call creates a new client that replaces the previous one, and logout signs out
            // through the most recent one.
            m_signin_client = GoogleSignIn.getClient( m_activity, signInOptions );
            if( show_ui == false )
            {
                // Silent sign-in needs no UI. A false result here becomes "failed" in process.
                final Task<GoogleSignInAccount> task = m_signin_client.silentSignIn();
                if( handleSignInResult( task ) == false )
                    return false;
            }
            else
            {
                final Intent intent = m_signin_client.getSignInIntent();
                Log.i( TAG, "start sign in activity" );
                // The outcome returns through onActivityResult under RC_SIGN_IN.
                m_activity.startActivityForResult( intent, RC_SIGN_IN );
            }
            return true;
        }
        catch( Exception ex )
        {
            Log.e( TAG, "sign_in failed: " + ex.toString() );
        }
        return false;
    }

    /**
     * The only place m_activity is set. The extension instance sits in the shared static list, so
     * the most recently created activity wins.
     */
    @Override
    public void onActivityCreated( final Activity activity, final Bundle savedInstanceState )
    {
        m_activity = activity;
    }

    /**
     * Drops the sign-in state without signing out and sends no response, unlike logout.
     */
    public void stop()
    {
        m_signin_client = null;
        m_account = null;
        m_player = null;
    }
}
