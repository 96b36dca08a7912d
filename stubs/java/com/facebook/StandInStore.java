/*
 * Stand-in helper for the Facebook SDK stand-ins (not a class of the SDK): it plays the part of the
 * Facebook service for one install. It keeps, in the SharedPreferences file PREFS, the install's
 * Facebook account and its friends, the current access token and profile, the logged purchases,
 * the shared links, the sent game requests, the data processing options and a deferred app link.
 * The public static accessors that take a Context are for tests and runs that want to read or
 * seed that state; the rest serves the other stand-ins.
 */
package com.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInStore
{
    /** Preference file that holds the stand-in's state for this install. */
    public static final String PREFS = "com.facebook.standin";
    /** Preference key of the deferred app link (a URI string) that AppLinkData answers with. */
    public static final String KEY_DEFERRED_APP_LINK = "deferred_app_link";

    /** Request codes are the offset given to FacebookSdk.sdkInitialize plus one of these. */
    public static final int LOGIN = 0;
    public static final int GAME_REQUEST = 1;
    public static final int SHARE = 2;

    /** Handles the result of a stand-in screen that a CallbackManager received. */
    public interface ResultHandler
    {
        void onResult(int resultCode, Intent data);
    }

    private static final String TAG = "FBStandIn";
    private static final String META_APP_ID = "com.facebook.sdk.ApplicationId";

    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_ACCOUNT_NAME = "account_name";
    private static final String KEY_FRIENDS = "friends";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKEN_USER = "token_user";
    private static final String KEY_TOKEN_APP = "token_app";
    private static final String KEY_TOKEN_PERMS = "token_permissions";
    private static final String KEY_PROFILE_ID = "profile_id";
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_PURCHASES = "logged_purchases";
    private static final String KEY_SHARED_LINKS = "shared_links";
    private static final String KEY_REQUESTS = "sent_requests";
    private static final String KEY_DATA_OPTIONS = "data_processing_options";

    private static final SecureRandom s_random = new SecureRandom();
    private static Handler s_main;

    private static Context s_context;
    private static int s_offset;
    private static String s_appId;
    private static boolean s_initialized;
    private static JSONObject s_pendingDataOptions;

    private StandInStore()
    {
    }

    // ---- SDK set-up (used by FacebookSdk) -------------------------------------------------------

    static synchronized void initialize(Context context, int requestCodeOffset)
    {
        s_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        s_offset = requestCodeOffset;
        s_appId = readAppId(s_context);
        if (s_appId == null) {
            Log.w(TAG, "no " + META_APP_ID + " meta-data in the manifest");
        }
        s_initialized = true;
        if (s_pendingDataOptions != null) {
            prefs(s_context).edit().putString(KEY_DATA_OPTIONS, s_pendingDataOptions.toString()).commit();
            s_pendingDataOptions = null;
        }
    }

    static synchronized boolean isInitialized()
    {
        return s_initialized;
    }

    /** Forgets the process-wide SDK state (initialisation, profile trackers), as a new process. */
    public static synchronized void reset()
    {
        s_context = null;
        s_offset = 0;
        s_appId = null;
        s_initialized = false;
        s_pendingDataOptions = null;
        ProfileTracker.stopAll();
    }

    /** The application context given to sdkInitialize; throws when the SDK is not initialised. */
    public static synchronized Context context()
    {
        if (!s_initialized) {
            throw new FacebookException("The Facebook SDK has not been initialized");
        }
        return s_context;
    }

    /** The app id read at sdkInitialize; throws when it is missing from the manifest. */
    public static synchronized String appId()
    {
        context();
        if (s_appId == null) {
            throw new FacebookException("No " + META_APP_ID + " meta-data in the AndroidManifest.xml");
        }
        return s_appId;
    }

    public static synchronized int requestCode(int which)
    {
        context();
        return s_offset + which;
    }

    /**
     * Reads the app id from the manifest meta-data com.facebook.sdk.ApplicationId, which must be a
     * string (usually @string/facebook_app_id). Returns null when it is missing.
     */
    public static String readAppId(Context context)
    {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            Object value = ai.metaData.get(META_APP_ID);
            if (value instanceof String) {
                String id = ((String) value).trim();
                return id.isEmpty() ? null : id;
            }
            if (value instanceof Integer && (((Integer) value) >>> 24) != 0) {
                // A resource reference left unresolved by the manifest parser.
                return context.getResources().getString((Integer) value);
            }
            if (value != null) {
                Log.w(TAG, META_APP_ID + " must be a string resource, not " + value);
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read the app id: " + e);
        }
        return null;
    }

    public static void postToMain(Runnable r)
    {
        synchronized (StandInStore.class) {
            if (s_main == null) {
                s_main = new Handler(Looper.getMainLooper());
            }
        }
        s_main.post(r);
    }

    /** Registers handler for the stand-in screen `which` on a manager made by CallbackManager.Factory. */
    public static void register(CallbackManager manager, int which, ResultHandler handler)
    {
        if (!(manager instanceof ResultRouter)) {
            throw new FacebookException("Unexpected callback manager: " + manager);
        }
        ((ResultRouter) manager).register(which, handler);
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- the install's account and friends (the service side) -----------------------------------

    /**
     * The install's Facebook account as {id, name}. The first call makes one with a random
     * numeric id, as a user who signs up on this device.
     */
    public static synchronized String[] account(Context context)
    {
        SharedPreferences p = prefs(context);
        String id = p.getString(KEY_ACCOUNT_ID, null);
        if (id == null) {
            id = newNumericId(15);
            p.edit().putString(KEY_ACCOUNT_ID, id)
                    .putString(KEY_ACCOUNT_NAME, "User " + id.substring(id.length() - 4)).commit();
        }
        return new String[]{id, p.getString(KEY_ACCOUNT_NAME, "")};
    }

    /** Replaces the install's account; for tests that want a known user. */
    public static synchronized void setAccount(Context context, String id, String name)
    {
        prefs(context).edit().putString(KEY_ACCOUNT_ID, id).putString(KEY_ACCOUNT_NAME, name).commit();
    }

    /** Adds a friend of the install's account; usesApp tells whether the friend plays this game. */
    public static synchronized void addFriend(Context context, String id, String name, boolean usesApp)
    {
        JSONObject f = new JSONObject();
        try {
            f.put("id", id);
            f.put("name", name);
            f.put("uses_app", usesApp);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        append(context, KEY_FRIENDS, f);
    }

    /** The friends as {id, name, uses_app} objects. */
    public static JSONArray friends(Context context)
    {
        return array(context, KEY_FRIENDS);
    }

    public static Uri pictureUri(String userId, int width, int height)
    {
        return new Uri.Builder().scheme("https").authority("graph.facebook.com")
                .appendPath(userId).appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }

    public static String newNumericId(int digits)
    {
        StringBuilder sb = new StringBuilder();
        sb.append((char) ('1' + s_random.nextInt(9)));
        while (sb.length() < digits) {
            sb.append((char) ('0' + s_random.nextInt(10)));
        }
        return sb.toString();
    }

    public static String newTokenString()
    {
        byte[] b = new byte[24];
        s_random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---- access token and profile (the client side) ---------------------------------------------

    static synchronized AccessToken currentToken()
    {
        SharedPreferences p = prefs(context());
        String token = p.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        Set<String> perms = new HashSet<String>();
        for (String s : p.getString(KEY_TOKEN_PERMS, "").split(",")) {
            if (!s.isEmpty()) {
                perms.add(s);
            }
        }
        return new AccessToken(token, p.getString(KEY_TOKEN_APP, null), p.getString(KEY_TOKEN_USER, null), perms);
    }

    /** Makes token current (or clears it) for this install. */
    public static synchronized void setCurrentToken(AccessToken token)
    {
        SharedPreferences.Editor e = prefs(context()).edit();
        if (token == null) {
            e.remove(KEY_TOKEN).remove(KEY_TOKEN_USER).remove(KEY_TOKEN_APP).remove(KEY_TOKEN_PERMS);
        } else {
            e.putString(KEY_TOKEN, token.tokenString())
                    .putString(KEY_TOKEN_USER, token.userId())
                    .putString(KEY_TOKEN_APP, token.appId())
                    .putString(KEY_TOKEN_PERMS, android.text.TextUtils.join(",", token.permissions()));
        }
        e.commit();
    }

    /** Makes a token from what the stand-in login screen returned. */
    public static AccessToken newToken(String token, String appId, String userId, List<String> permissions)
    {
        return new AccessToken(token, appId, userId, new HashSet<String>(permissions));
    }

    static synchronized Profile currentProfile()
    {
        SharedPreferences p = prefs(context());
        String id = p.getString(KEY_PROFILE_ID, null);
        return id == null ? null : new Profile(id, p.getString(KEY_PROFILE_NAME, ""));
    }

    /** Sets (or clears) the current profile; profile trackers hear of a change on the main looper. */
    public static void setCurrentProfile(final Profile profile)
    {
        final Profile old;
        synchronized (StandInStore.class) {
            old = currentProfile();
            if (old == null ? profile == null : old.sameAs(profile)) {
                return;
            }
            SharedPreferences.Editor e = prefs(context()).edit();
            if (profile == null) {
                e.remove(KEY_PROFILE_ID).remove(KEY_PROFILE_NAME);
            } else {
                e.putString(KEY_PROFILE_ID, profile.getId()).putString(KEY_PROFILE_NAME, profile.getName());
            }
            e.commit();
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                ProfileTracker.dispatch(old, profile);
            }
        });
    }

    /**
     * Loads the profile of token's user later on the main looper, as the service answers a
     * profile request, unless the token is no longer current by then.
     */
    public static void fetchProfileLater(final AccessToken token)
    {
        postToMain(new Runnable() {
            @Override
            public void run() {
                AccessToken current = currentToken();
                if (current == null || !current.tokenString().equals(token.tokenString())) {
                    return;
                }
                String[] acc = account(context());
                if (acc[0].equals(token.userId())) {
                    setCurrentProfile(new Profile(acc[0], acc[1]));
                } else {
                    Log.w(TAG, "no account for user " + token.userId());
                }
            }
        });
    }

    // ---- records ---------------------------------------------------------------------------------

    public static void recordPurchase(Context context, String appId, java.math.BigDecimal amount, String currency)
    {
        JSONObject o = new JSONObject();
        try {
            o.put("amount", amount == null ? JSONObject.NULL : amount.toPlainString());
            o.put("currency", currency == null ? JSONObject.NULL : currency);
            o.put("app_id", appId);
            o.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        append(context, KEY_PURCHASES, o);
    }

    /** Purchases logged with AppEventsLogger.logPurchase: {amount, currency, app_id, time}. */
    public static JSONArray loggedPurchases(Context context)
    {
        return array(context, KEY_PURCHASES);
    }

    public static void recordSharedLink(Context context, String postId, String userId, String url)
    {
        JSONObject o = new JSONObject();
        try {
            o.put("post_id", postId);
            o.put("user_id", userId);
            o.put("url", url);
            o.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        append(context, KEY_SHARED_LINKS, o);
    }

    /** Links shared through ShareDialog: {post_id, user_id, url, time}. */
    public static JSONArray sharedLinks(Context context)
    {
        return array(context, KEY_SHARED_LINKS);
    }

    public static void recordRequest(Context context, String requestId, String userId, String message,
                                     String title, List<String> recipients)
    {
        JSONObject o = new JSONObject();
        try {
            o.put("request_id", requestId);
            o.put("from", userId);
            o.put("message", message);
            o.put("title", title == null ? JSONObject.NULL : title);
            o.put("to", new JSONArray(recipients));
            o.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        append(context, KEY_REQUESTS, o);
    }

    /** Game requests sent through GameRequestDialog: {request_id, from, message, title, to, time}. */
    public static JSONArray sentRequests(Context context)
    {
        return array(context, KEY_REQUESTS);
    }

    /** Sets (or with null, removes) the deferred app link of this install. */
    public static void setDeferredAppLink(Context context, Uri target)
    {
        SharedPreferences.Editor e = prefs(context).edit();
        if (target == null) {
            e.remove(KEY_DEFERRED_APP_LINK);
        } else {
            e.putString(KEY_DEFERRED_APP_LINK, target.toString());
        }
        e.commit();
    }

    public static Uri deferredAppLink(Context context)
    {
        String s = prefs(context).getString(KEY_DEFERRED_APP_LINK, null);
        return s == null || s.isEmpty() ? null : Uri.parse(s);
    }

    static synchronized void setDataProcessingOptions(String[] options, int country, int state)
    {
        JSONObject o = new JSONObject();
        try {
            o.put("options", new JSONArray(options == null ? new ArrayList<String>() : java.util.Arrays.asList(options)));
            o.put("country", country);
            o.put("state", state);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (s_initialized) {
            prefs(s_context).edit().putString(KEY_DATA_OPTIONS, o.toString()).commit();
        } else {
            // Kept until sdkInitialize gives a context.
            s_pendingDataOptions = o;
        }
    }

    /** The data processing options last set: {options, country, state}, or null. */
    public static synchronized JSONObject dataProcessingOptions(Context context)
    {
        if (s_pendingDataOptions != null) {
            return s_pendingDataOptions;
        }
        String s = prefs(context).getString(KEY_DATA_OPTIONS, null);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    private static synchronized void append(Context context, String key, JSONObject item)
    {
        JSONArray a = array(context, key);
        a.put(item);
        prefs(context).edit().putString(key, a.toString()).commit();
    }

    private static synchronized JSONArray array(Context context, String key)
    {
        String s = prefs(context).getString(key, null);
        try {
            return s == null ? new JSONArray() : new JSONArray(s);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
