/*
 * Splits the server's list of emails into confirmed and pending addresses. fromJson builds both
 * lists and the constructor freezes copies of them, so hasConfirmedEmail answers from a fixed
 * state.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server's answer to a check of the pending emails: which of them a parent confirmed.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSCheckEmailResult {

    @NonNull
    private final List<String> confirmedEmails;
    @NonNull
    private final List<String> pendingEmails;

    public MRGSCheckEmailResult(@NonNull List<String> confirmedEmails, @NonNull List<String> pendingEmails) {
        // The lists are copied and then wrapped, so later changes to the caller's lists don't show
        // here and nothing can modify these.
        this.confirmedEmails = Collections.unmodifiableList(new ArrayList<>(confirmedEmails));
        this.pendingEmails = Collections.unmodifiableList(new ArrayList<>(pendingEmails));
    }

    /**
     * Reads {"emails": [{"email": ..., "token": ..., "confirmed": true|false}, ...]}; emails the
     * server does not know are not in the list.
     */
    @NonNull
    public static MRGSCheckEmailResult fromJson(@NonNull JSONObject json) throws JSONException {
        // getJSONArray throws when "emails" is missing or isn't an array; an empty array yields
        // two empty lists, and hasConfirmedEmail then returns false.
        final JSONArray emails = json.getJSONArray("emails");
        final List<String> confirmed = new ArrayList<>();
        final List<String> pending = new ArrayList<>();
        for (int i = 0; i < emails.length(); i++) {
            final JSONObject email = emails.getJSONObject(i);
            // A missing or unparseable "confirmed" counts as pending: [{email:a,
            // confirmed:true},{email:b}] gives confirmed [a] and pending [b].
            if (email.optBoolean("confirmed", false)) {
                confirmed.add(email.getString("email"));
            } else {
                pending.add(email.getString("email"));
            }
        }
        return new MRGSCheckEmailResult(confirmed, pending);
    }

    public boolean hasConfirmedEmail() {
        return !confirmedEmails.isEmpty();
    }

    @Override
    public String toString() {
        return "MRGSCheckEmailResult{confirmed=" + confirmedEmails.size() + ", pending=" + pendingEmails.size() + "}";
    }
}
