/*
 * Bridges named requests from the game to the Facebook SDK for login, logout, player and friend
 * lookup, invites, link sharing and deferred app links. process maps a request name to a method
 * and returns an immediate status: "success", "pending", "failed", a JSON string, or null for
 * unknown names. Results that finish later are sent through PlatformExtension.nativeResponse under
 * the request names FBLogin, FBGetFriends and FBFetchAppLink. onActivityCreated must run first: it
 * stores the activity, initializes the SDK and creates the callback manager that the login
 * callback and the invite and share dialogs register with. onActivityResult forwards results to
 * that manager, and onActivityDestroyed releases it.
 */
package com.sellevan.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.GHL.Log;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.jalsatix.Activity;
import com.jalsatix.PlatformExtension;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlatformExtension extends PlatformExtension
{
    /**
     * Passed to sdkInitialize as the start of the activity request codes the SDK uses, so its
     * results can be told apart in onActivityResult.
     */
    private final static int SDK_REQUEST_CODE_OFFSETS = 64206;
    private final static String TAG = "FBApi";


    private CallbackManager m_callbackManager;
    private GameRequestDialog requestDialog;
    ShareDialog shareDialog;
    private ProfileTracker m_profileTracker;
    /**
     * Makes dispose run its cleanup once until the next onActivityCreated resets it.
     */
    private boolean m_disposed = false;
    private Activity m_activity = null;

    /**
     * Delivers the later login outcome; the login callback may send "pending" and then "success"
     * for one login.
     */
    private static void onLoginResult(String op) {
        PlatformExtension.nativeResponse("FBLogin", op);
    }

    private static void onGetFriendsResult(String op) {
        PlatformExtension.nativeResponse("FBGetFriends", op);
    }

    /**
     * argum is either a JSON object starting with "{" or a plain type string. For
     * {"type":"force_ui","permissions":["email"]} the type is force_ui and the permissions are
     * ["email"]. Plain "force_ui" uses public_profile and user_friends. JSON without permissions
     * gives an empty list, and JSON without a type gives "", which logIn treats as failed unless a
     * token exists.
     */
    private String processLogIn(String argum)
    {
        Log.i(TAG, "processLogIn: " + (argum != null ? argum : "nil"));
        String type = argum;
        String[] perms;
        if (argum.indexOf("{") == 0) {
            Log.i(TAG, "processLogIn use json");
            perms =  new String[]{};
            try {
                JSONObject json = new JSONObject(argum);
                type = json.optString("type");
                JSONArray perms_json = json.optJSONArray("permissions");
                if (perms_json != null && perms_json.length() > 0)
                {
                    perms = new String[perms_json.length()];
                    for (int i=0; i < perms.length; ++i) {
                        perms[i] = perms_json.optString(i);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "process FBLogin failed: " + e.toString());
                return "failed";
            }
        }
        else {
            Log.i(TAG, "processLogIn default");
            perms = new String[]{"public_profile", "user_friends"};
        }
        return logIn(type, perms);
    }

    /**
     * Expects picture.data.url in the source; if any level is missing the friend just has no
     * avatar key.
     */
    private void setAvatar(JSONObject dst, JSONObject src) {
        try {
            JSONObject pic = src.getJSONObject("picture");
            JSONObject data = pic.getJSONObject("data");
            String url = data.getString("url");
            dst.put("avatar", url);
        } catch (JSONException e) {
        }
    }

    /**
     * An existing access token reports success with no UI. Only "force_ui" starts the login flow
     * and returns "pending", with the final result sent as FBLogin by the callback set up in
     * onActivityCreated. Any other type without a token returns "failed".
     */
    public String logIn(String type, String[] perms) {
        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                Log.i(TAG, "logIn success");
                return "success";
            }
            if (type.equals("force_ui")) {
                Log.i(TAG, "logIn start");
                LoginManager.getInstance().logInWithReadPermissions(m_activity, Arrays.asList(perms));
                return "pending";
            }
        } catch (Exception e) {
            Log.e(TAG, "logIn error: " + e.toString());
        }
        Log.i(TAG, "logIn failed " + type);
        return "failed";
    }

    /**
     * Returns "pending" right away; the Graph callback later sends a JSON array of {id, name,
     * avatar} objects, or "failed" on a response error or a missing data array.
     */
    public String getFriends() {
        if (AccessToken.getCurrentAccessToken() == null){
            Log.d("FB", "getFriends failed");
            return "failed";
        }
        Log.d("FB", "getFriends start");
        try {
            Bundle params = new Bundle();
            // The picture size here determines the avatar URL that setAvatar reads from
            // picture.data.url.
            params.putString("fields", "id, name, picture.width(128).height(128)");
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/friends",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null) {
                                try {
                                    JSONObject jobj = response.getJSONObject();
                                    JSONArray result = new JSONArray();
                                    JSONArray reply = jobj.getJSONArray("data");
                                    for (int i = 0; i < reply.length(); ++i) {
                                        try {
                                            // A friend missing an id or a name is skipped on its
                                            // own rather than failing the whole list.
                                            JSONObject friend = new JSONObject();
                                            friend.put("id", reply.getJSONObject(i).getString("id"));
                                            friend.put("name", reply.getJSONObject(i).getString("name"));
                                            setAvatar(friend, reply.getJSONObject(i));
                                            result.put(friend);
                                        } catch (JSONException e) {
                                        }
                                    }
                                    Log.d("FB", "getFriends result: " + result.toString());
                                    onGetFriendsResult(result.toString());
                                    return;
                                } catch (JSONException e) {
                                }
                            }
                            onGetFriendsResult("failed");
                        }
                    }
            ).executeAsync();
            return "pending";
        } catch (Exception e) {
            Log.e(TAG, "getFriends error: " + e.toString());
            return "failed";
        }
    }

    private static void onFetchAppLinkResult(final String url) {
        PlatformExtension.nativeResponse("FBFetchAppLink", url);
    }

    /**
     * A response is sent only when a deferred link with a target URI exists; otherwise nothing is
     * sent, although process already answered "pending".
     */
    public void fetchAppLink() {
        Log.i(TAG, "fetchAppLink");
        try {
            AppLinkData.fetchDeferredAppLinkData(
                    m_activity,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if (appLinkData!= null) {
                                Uri url = appLinkData.getTargetUri();
                                if (url != null)
                                {
                                    Log.i(TAG, "onDeferredAppLinkDataFetched: " + appLinkData.toString());
                                    onFetchAppLinkResult(url.toString());
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
            Log.e(TAG, "fetchAppLink failed: " + e.getMessage());
        }
    }

    /**
     * Synchronous: needs both a token and a loaded profile, and returns {"id","name","avatar"} as
     * a JSON string with a 128 by 128 picture URI; otherwise "failed".
     */
    public String getPlayer() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return "failed";
        }
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            try {
                JSONObject plr = new JSONObject();
                plr.put("id", profile.getId());
                plr.put("name", profile.getName());
                plr.put("avatar", profile.getProfilePictureUri(128, 128).toString());
                return plr.toString();
            } catch (JSONException e) {
            }
        }
        return "failed";
    }

    /**
     * argum must be JSON with "message" and "title". The dialog and its callback are created once
     * per activity and reused. The outcome is only logged, and process reports "success" regardless.
     */
    public void inviteFriends(String argum) {
        try {
            Log.i(TAG, "inviteFriends");
            JSONObject data = new JSONObject(argum);
            if (requestDialog == null) {
                Log.i(TAG, "create requestDialog");
                requestDialog = new GameRequestDialog(m_activity);
                requestDialog.registerCallback(m_callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>()
                    {
                        @Override
                        public void onCancel() {
                            Log.i(TAG, "invite cancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.e(TAG, "invite error: " + error.toString());
                        }

                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            Log.i(TAG, "invite success: " + result.getRequestId());
                        }
                    }
                );
            }
            // getString throws if message or title is missing; the outer catch only logs it. The
            // filter offers only people who do not yet use the app.
            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage(data.getString("message"))
                    .setTitle(data.getString("title"))
                    .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                    .build();
            requestDialog.show(content);
        } catch (Exception e) {
            Log.e(TAG, "inviteFriends failed: " + e.getMessage());
        }
    }

    /**
     * Like inviteFriends, the dialog is created once per activity and its result is only logged.
     */
    public void shareLink(String url) {
        try {
            if (shareDialog == null) {
                Log.i(TAG, "create shareDialog");
                shareDialog = new ShareDialog(m_activity);
                shareDialog.registerCallback(m_callbackManager,
                        new FacebookCallback<Sharer.Result>()
                        {
                            @Override
                            public void onCancel() {
                                Log.i(TAG, "share cancel");
                            }

                            @Override
                            public void onError(FacebookException error) {
                                Log.e(TAG, "share error: " + error.toString());
                            }

                            @Override
                            public void onSuccess(Sharer.Result result) {
                                Log.i(TAG, "share success: " + result);
                            }
                        }
                );
            }
            // The dialog shares the callback manager, so its result arrives through
            // onActivityResult.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(content);
        } catch (Exception e) {
            Log.e(TAG, "shareLink failed: " + e.getMessage());
        }
    }

    public void logOut() {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Log.e(TAG, "logOut error: " + e.toString());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        m_activity = activity;
        m_disposed = false;
        // Cleared before setup so that, if setup throws, onActivityResult reports the manager as
        // not initialized instead of using one from an earlier activity.
        m_callbackManager = null;
        // The dialogs are bound to the activity and callback manager, so the new ones get new dialogs.
        requestDialog = null;
        shareDialog = null;
        try {
            Log.i(TAG, "Create facebook");

            // The SDK is initialized once per process; later activities reuse it.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity.getApplicationContext(), SDK_REQUEST_CODE_OFFSETS);
            }

            m_callbackManager = CallbackManager.Factory.create();
            // The login callback is registered per activity with the new callback manager and
            // turns SDK outcomes into FBLogin responses: success, pending, cancel or failed.
            LoginManager.getInstance().registerCallback(m_callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "CB::onSuccess");
                        // Stops a tracker left from an earlier login so that only one waits for
                        // the profile.
                        if (m_profileTracker != null) {
                            m_profileTracker.stopTracking();
                            m_profileTracker = null;
                        }
                        // The profile can load after the token; the game gets "pending" now and
                        // "success" when the tracker sees the profile change.
                        if (Profile.getCurrentProfile() == null) {
                            onLoginResult("pending");
                            m_profileTracker = new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(
                                        Profile oldProfile,
                                        Profile currProfile) {
                                    // Stops itself on the first change, so "success" is sent once
                                    // per login.
                                    m_profileTracker.stopTracking();
                                    m_profileTracker = null;
                                    onLoginResult("success");
                                }
                            };
                        } else {
                            onLoginResult("success");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "CB::onCancel");
                        onLoginResult("cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, "CB::onError");
                        onLoginResult("failed");
                    }
                }
            );
        } catch (Exception e) {
            Log.e(TAG, "construct error: " + e.toString());
        }
    }

    /**
     * Runs once per activity; afterwards onActivityResult returns false because the callback
     * manager is gone.
     */
    public void dispose() {
        if (m_disposed) return;
        m_disposed = true;

        // Stopping the tracker means a login still waiting for its profile never sends "success".
        if (m_profileTracker != null) {
            m_profileTracker.stopTracking();
            m_profileTracker = null;
        }
        m_callbackManager = null;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispose();
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult : " + requestCode + "/" + resultCode);
        // Results for requests other than the SDK's are expected to be rejected by the manager,
        // letting other handlers see them.
        if (m_callbackManager != null) {
            return m_callbackManager.onActivityResult(requestCode, resultCode, intent);
        } else {
            Log.e(TAG, "callbackManager not inited");
            return false;
        }
    }

    @Override
    public String process(Activity activity, String name, String argum) {
        if (name.equals("FBLogin")) {
            Log.i(TAG, "FBLogin: " + (argum != null ? argum : "nil"));
            return processLogIn(argum);
        }
        if (name.equals("FBLogout")) {
            logOut();
            return "success";
        }
        if (name.equals("FBGetPlayer")) {
            return getPlayer();
        }
        if (name.equals("FBGetFriends")) {
            return getFriends();
        }
        if (name.equals("FBInviteFriends")) {
            inviteFriends(argum);
            return "success";
        }
        if (name.equals("FBShareURL")) {
            shareLink(argum);
            return "success";
        }
        if (name.equals("FBFetchAppLink")) {
            fetchAppLink();
            return "pending";
        }

        // Null signals that this extension does not handle the name.
        return null;
    }
};
