/*
 * Persists COPPA state in the private SharedPreferences file mrgs.coppa: two boolean flags, for an
 * accepted adult and an accepted email, and a list of pending emails. The list is written as a
 * JSON array, passed through MRGS.encode with a key that encryptString builds from ENCRYPT_BUFFER,
 * and stored as Base64; readEmails reverses these steps. Every write uses apply, so it is
 * committed asynchronously.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaStorage {

    private static final String KEY_ACCEPTED_ADULT_USER = "was_accepted_adult_user";
    private static final String KEY_EMAILS = "emails";
    private static final String KEY_PROCEED_EMAIL_BEFORE = "has_proceed_email";

    private static final String PREFS_NAME = "mrgs.coppa";
    private static final String TAG = "MRGSCOPPA.Storage";
    // KEY_PLACEHOLDER
    private static final int[] ENCRYPT_BUFFER = {0, 0, 0, 0, 0, 0, 0, 0};

    private final Context context;

    public CoppaStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        // The file is fetched on each call rather than cached, and every method reads and writes
        // this one file.
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void clear() {
        // Removes both flags as well as the email list.
        getPrefs().edit().clear().apply();
    }

    public void clearEmails() {
        // Removes only the list, so hasSavedPendingEmails turns false while both flags stay.
        getPrefs().edit().remove(KEY_EMAILS).apply();
    }

    // Builds the key by XOR-ing every value with its index + 39.
    @NonNull
    public String encryptString(int[] bytes) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            StringBuilder s = new StringBuilder(str);
            s.append((char) (bytes[i] ^ (i + 39)));
            str = s.toString();
        }
        return str;
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        return getPrefs().getBoolean(KEY_PROCEED_EMAIL_BEFORE, false);
    }

    public boolean hasSavedPendingEmails() {
        // True for any stored value, even one that readEmails cannot decode.
        return getPrefs().getString(KEY_EMAILS, null) != null;
    }

    @NonNull
    public List<Email> readEmails() {
        ArrayList<Email> emails = new ArrayList<>();
        JSONArray json = null;
        SharedPreferences prefs = getPrefs();
        String stored = prefs.getString(KEY_EMAILS, null);
        // Null or empty stored text means there is no list.
        if (MRGSStringUtils.isEmpty(stored)) {
            return emails;
        }
        try {
            // Only JSONException is caught here; an exception thrown by Base64 decoding or by
            // MRGS.decode reaches the caller.
            byte[] decoded = MRGS.decode(Base64.decode(stored, Base64.DEFAULT), encryptString(ENCRYPT_BUFFER).getBytes());
            json = new JSONArray(new String(decoded, Charset.forName("utf-8")));
        } catch (JSONException e) {
            Log.d(TAG, "parse a json of email failed", e);
        }
        // A JSON failure leaves json null, which yields an empty list.
        if (json == null) {
            return emails;
        }
        for (int i = 0; i < json.length(); i++) {
            try {
                // optJSONObject returns null for an entry that is not an object. Any failure while
                // building an entry is logged, and that entry is skipped.
                emails.add(Email.from(json.optJSONObject(i)));
            } catch (Throwable th) {
                Log.d(TAG, "parse a token failed", th);
            }
        }
        return emails;
    }

    public void trackAcceptedAdultUser() {
        getPrefs().edit().putBoolean(KEY_ACCEPTED_ADULT_USER, true).apply();
    }

    public void trackAcceptedEmail() {
        getPrefs().edit().putBoolean(KEY_PROCEED_EMAIL_BEFORE, true).apply();
    }

    public boolean wasAcceptedAdultUser() {
        return getPrefs().getBoolean(KEY_ACCEPTED_ADULT_USER, false);
    }

    /**
     * Replaces the whole stored list, so the caller must pass every email it wants to keep.
     */
    public void writeEmails(@NonNull List<Email> emails) {
        JSONArray json = new JSONArray();
        for (Email email : emails) {
            try {
                json.put(email.toJson());
            } catch (JSONException e) {
                Log.d(TAG, "write a email to storage failed", e);
            }
        }
        // An empty list, or one in which every entry failed, stores null. For SharedPreferences
        // this removes the key, so hasSavedPendingEmails turns false.
        String encoded = json.length() > 0 ? Base64.encodeToString(MRGS.encode(json.toString().getBytes(Charset.forName("utf-8")), encryptString(ENCRYPT_BUFFER).getBytes()), Base64.DEFAULT) : null;
        getPrefs().edit().putString(KEY_EMAILS, encoded).apply();
    }
}
