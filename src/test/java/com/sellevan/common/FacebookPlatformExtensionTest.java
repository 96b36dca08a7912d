/*
 * Checks the Facebook requests through Host: login and logout, player and friend lookups, invite
 * and share dialogs, and the deferred app link. Before each test StandInStore gets an account with
 * id "42" and name "Ann", and the started host's messages are drained; after each test the host
 * finishes and the store is reset. Results are read three ways: the direct reply, the late
 * "nativeResponse" messages, and what StandInStore records or the extension logs under the tag
 * "FBApi". Invite and share are also run after the host restarts, because the extension stays
 * static while the game activity is new.
 */
package com.sellevan.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.GHL.launcher.Host;
import com.facebook.StandInStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith( RobolectricTestRunner.class )
public class FacebookPlatformExtensionTest
{
    /**
     * Application context, shared by StandInStore and the preferences read below.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void start() throws Exception
    {
        StandInStore.setAccount( context, "42", "Ann" );
        host = Host.start();
        host.received();
    }

    @After
    public void reset()
    {
        host.finish();
        StandInStore.reset();
    }

    /** The permissions of the current token, as the stand-in keeps them. */
    private String grantedPermissions()
    {
        // Null when no permissions are stored for a token.
        return context.getSharedPreferences( StandInStore.PREFS, 0 ).getString( "token_permissions", null );
    }

    private void logIn( final String data )
    {
        // The direct answer is "pending"; the same word also arrives as a late message before
        // "success".
        assertEquals( "pending", host.request( "FBLogin", data ) );
        assertEquals( List.of( "nativeResponse FBLogin pending", "nativeResponse FBLogin success" ), host.received() );
    }

    /** The outcomes of the invite and share dialogs, which the extension only logs. */
    private List<String> dialogOutcomes()
    {
        // Keeps the text before the first colon, so a log line "invite success: ..." becomes
        // "invite success".
        return ShadowLog.getLogsForTag( "FBApi" ).stream().map( item -> item.msg.split( ":" )[ 0 ] )
                .filter( msg -> msg.startsWith( "invite " ) || msg.startsWith( "share " ) ).collect( Collectors.toList() );
    }

    @Test
    public void loginAsksTheDefaultOrTheListedPermissions()
    {
        logIn( "force_ui" );
        // Plain "force_ui" asks for the default pair public_profile and user_friends.
        assertEquals( "public_profile,user_friends", grantedPermissions() );
        // With a token in place, a silent login answers success at once.
        assertEquals( "success", host.request( "FBLogin", "silent" ) );
        host.request( "FBLogout", "" );
        logIn( "{\"type\":\"force_ui\",\"permissions\":[\"email\"]}" );
        assertEquals( "email", grantedPermissions() );
        host.request( "FBLogout", "" );
        logIn( "{\"type\":\"force_ui\"}" );
        // A JSON login with no permissions list grants none, stored as an empty string.
        assertEquals( "", grantedPermissions() );
        host.request( "FBLogout", "" );
        // Data that does not parse as JSON fails at once.
        assertEquals( "failed", host.request( "FBLogin", "{bad" ) );
    }

    @Test
    public void loginIsPendingUntilTheProfileArrivesThenPlayerUntilLogout() throws Exception
    {
        logIn( "force_ui" );
        final JSONObject player = new JSONObject().put( "id", "42" ).put( "name", "Ann" )
                .put( "avatar", "https://graph.facebook.com/42/picture?width=128&height=128" );
        // The avatar is the picture address built from the id, at 128 by 128.
        assertEquals( player.toString(), host.request( "FBGetPlayer", "" ) );
        assertEquals( "success", host.request( "FBLogout", "" ) );
        // The profile's change at logout sends no second "success".
        assertEquals( List.of(), host.received() );
        // Without a token the player lookup fails again.
        assertEquals( "failed", host.request( "FBGetPlayer", "" ) );
    }

    @Test
    public void cancelledLoginAnswersCancel()
    {
        // The user leaves the login screen with back: Android hands its caller RESULT_CANCELED.
        host.game().onActivityResult( 64206, android.app.Activity.RESULT_CANCELED, null );
        // settle lets the posted callback run before received() is read.
        host.settle();
        assertEquals( List.of( "nativeResponse FBLogin cancel" ), host.received() );
        assertEquals( "failed", host.request( "FBGetPlayer", "" ) );
    }

    @Test
    public void withoutTokenRequestsFail()
    {
        assertEquals( "failed", host.request( "FBLogin", "silent" ) );
        assertEquals( "failed", host.request( "FBGetPlayer", "" ) );
        assertEquals( "failed", host.request( "FBGetFriends", "" ) );
        assertEquals( List.of(), host.received() );
    }

    @Test
    public void friendsWhoPlayArriveLater() throws Exception
    {
        // Bob plays the game and Cid does not.
        StandInStore.addFriend( context, "7", "Bob", true );
        StandInStore.addFriend( context, "8", "Cid", false );
        logIn( "force_ui" );
        assertEquals( "pending", host.request( "FBGetFriends", "" ) );
        final JSONArray friends = new JSONArray().put( new JSONObject().put( "id", "7" ).put( "name", "Bob" )
                .put( "avatar", "https://graph.facebook.com/7/picture?width=128&height=128" ) );
        // Only friends who play come back, in one late message, with the same object shape that
        // FBGetPlayer uses.
        assertEquals( List.of( "nativeResponse FBGetFriends " + friends ), host.received() );
    }

    /** The reopened game gets a new dialog (the extension is static), whose outcome reaches the extension. */
    @Test
    public void inviteSendsARequestToFriendsWhoDoNotPlayAlsoAfterTheGameIsReopened() throws Exception
    {
        StandInStore.addFriend( context, "7", "Bob", true );
        StandInStore.addFriend( context, "8", "Cid", false );
        assertEquals( "success", host.request( "FBInviteFriends", "{\"message\":\"Come\",\"title\":\"Defense\"}" ) );
        // Restarting the host gives a new game activity while the same extension keeps running.
        host.finish();
        host = Host.start();
        assertEquals( "success", host.request( "FBInviteFriends", "{\"message\":\"Again\",\"title\":\"Defense\"}" ) );
        assertEquals( List.of( "invite success", "invite success" ), dialogOutcomes() );
        final JSONArray sent = StandInStore.sentRequests( context );
        assertEquals( 2, sent.length() );
        assertEquals( "Come", sent.getJSONObject( 0 ).getString( "message" ) );
        assertEquals( "Defense", sent.getJSONObject( 0 ).getString( "title" ) );
        // Only "8", the friend who does not play, gets the request.
        assertEquals( "[\"8\"]", sent.getJSONObject( 0 ).getJSONArray( "to" ).toString() );
        assertEquals( "Again", sent.getJSONObject( 1 ).getString( "message" ) );
    }

    @Test
    public void shareURLPostsTheLinkAlsoAfterTheGameIsReopened() throws Exception
    {
        // The share answers success at once; the link itself is checked in the store below.
        assertEquals( "success", host.request( "FBShareURL", "https://example.com/a" ) );
        host.finish();
        host = Host.start();
        assertEquals( "success", host.request( "FBShareURL", "https://example.com/b" ) );
        final JSONArray shared = StandInStore.sharedLinks( context );
        assertEquals( 2, shared.length() );
        assertEquals( "https://example.com/a", shared.getJSONObject( 0 ).getString( "url" ) );
        assertEquals( "https://example.com/b", shared.getJSONObject( 1 ).getString( "url" ) );
        // Each dialog's outcome is logged once, for the first game and for the reopened one.
        assertEquals( List.of( "share success", "share success" ), dialogOutcomes() );
    }

    @Test
    public void appLinkAnswersLaterOnlyWhenADeferredLinkExists()
    {
        // No deferred link exists, so nothing is sent later.
        assertEquals( "pending", host.request( "FBFetchAppLink", "" ) );
        assertEquals( List.of(), host.received() );
        StandInStore.setDeferredAppLink( context, Uri.parse( "defense://promo?code=A" ) );
        // The request still answers "pending"; the link arrives later as the message body.
        assertEquals( "pending", host.request( "FBFetchAppLink", "" ) );
        assertEquals( List.of( "nativeResponse FBFetchAppLink defense://promo?code=A" ), host.received() );
    }
}
