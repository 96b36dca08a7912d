package games.my.mrgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Install referrer receiver: keeps the referrer's parameters (e.g. utm_source=...) until the SDK has
 * sent them in a "Tracking" request. Declared in the manifest for
 * com.android.vending.INSTALL_REFERRER.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";
    /**
     * Marks a referrer that this receiver sent itself for a vendor source; it is only passed on.
     */
    private static final String EXTRA_FROM_VENDOR = "mrgs_vendor_source";
    private static final String PREFS_NAME = "MRGSReferrer";
    private static final String KEY_PARAMS = "referral_params";
    /**
     * Left in place of sent parameters, so a referrer that arrives again is not sent twice.
     */
    private static final String KEY_REMOVED = "_mrgs_removed";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getBooleanExtra(EXTRA_FROM_VENDOR, false)) {
            return;
        }
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        MRGSLog.d("MRGSBroadcastReceiver, referrer: " + referrer);
        if (MRGSStringUtils.isEmpty(referrer)) {
            return;
        }
        Map<String, String> stored = readParams(context);
        if (stored.containsKey(KEY_REMOVED)) {
            return;
        }
        stored.putAll(parseReferrer(referrer));
        writeParams(context, stored);
    }

    /**
     * The stored referrer parameters; empty when there are none or the SDK has no context yet.
     * After removeReferralParams only the "_mrgs_removed" key is left.
     */
    @NonNull
    public static Map<String, String> retrieveReferralParams() {
        Context context = MRGService.getAppContext();
        return context != null ? readParams(context) : new HashMap<>();
    }

    /**
     * Called once the parameters reached the server.
     */
    public static void removeReferralParams() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            Map<String, String> removed = new HashMap<>();
            removed.put(KEY_REMOVED, "1");
            writeParams(context, removed);
        }
    }

    /**
     * Passes the source of the vendor app that installed the game on to the app's other install
     * referrer receivers (e.g. tracking SDKs), as a referrer "utm_source=<source>". The SDK sends
     * the source itself, so this receiver does not keep it.
     */
    public static void onVendorReceive(@NonNull Context context, @NonNull String source) {
        Intent intent = new Intent(ACTION_INSTALL_REFERRER);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REFERRER, "utm_source=" + Uri.encode(source));
        intent.putExtra(EXTRA_FROM_VENDOR, true);
        context.sendBroadcast(intent);
    }

    @NonNull
    private static Map<String, String> parseReferrer(@NonNull String referrer) {
        Map<String, String> params = new HashMap<>();
        for (String pair : referrer.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            String key = index >= 0 ? pair.substring(0, index) : pair;
            String value = index >= 0 ? pair.substring(index + 1) : "";
            params.put(urlDecode(key), urlDecode(value));
        }
        return params;
    }

    @NonNull
    private static String urlDecode(@NonNull String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    @NonNull
    private static Map<String, String> readParams(@NonNull Context context) {
        Map<String, String> params = new HashMap<>();
        String json = prefs(context).getString(KEY_PARAMS, null);
        if (MRGSStringUtils.isEmpty(json)) {
            return params;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            MRGSLog.error("MRGSBroadcastReceiver couldn't read referral params", e);
        }
        return params;
    }

    private static void writeParams(@NonNull Context context, @NonNull Map<String, String> params) {
        prefs(context).edit().putString(KEY_PARAMS, new JSONObject(params).toString()).apply();
    }

    @NonNull
    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
