/*
 * Keeps the GDPR consent screen's localized texts in one JSON object and reads each text by a
 * fixed key. The map and string constructors both convert their input into a JSONObject and pass
 * it through the JSON constructor, which rejects null. The Builder fills its own JSONObject by the
 * same keys and wraps it on build. Getters use optString, so an absent key reads as an empty
 * string instead of failing.
 */
package games.my.mrgs.gdpr;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MRGSGDPRLocalization {

    /**
     * The object passed in is kept as is, not copied, so later changes the caller makes to it show
     * through every getter.
     */
    private final JSONObject originalJson;

    /**
     * Key names shared by the getters and the Builder setters, so text written by one is found by
     * the other.
     */
    public static final String J_GDPR_SUBMIT_BUTTON = "gdpr_submit_button";
    public static final String J_GDPR_CONTINUE_BUTTON = "gdpr_continue_button";

    public static final String J_GDPR_HEADER = "gdpr_header";
    public static final String J_GDPR_TEXT = "gdpr_text";

    public static final String J_GDPR_UPDATE_HEADER = "gdpr_update_header";
    public static final String J_GDPR_UPDATE_TEXT = "gdpr_update_text";
    public static final String J_GDPR_PUBLISHER_UPDATE_TEXT = "gdpr_publisher_update_text";

    public static final String J_GDPR_ADVERTISING_TEXT = "gdpr_advertising_text";
    public static final String J_GDPR_ADVERTISING_CHECK_BOX = "gdpr_advertising_check_box";
    public static final String J_GDPR_UPDATE_CHECK_BOX = "gdpr_update_check_box";

    public static final String J_LANGUAGE = "language";

    public MRGSGDPRLocalization(@NonNull JSONObject json) {
        this.originalJson = Preconditions.checkNotNull(json, "Json cannot be null");
    }

    /**
     * Each map entry becomes one string member of a new JSONObject; for example {"gdpr_header":
     * "Privacy"} makes getHeader return "Privacy".
     */
    public MRGSGDPRLocalization(@NonNull Map<String, String> sdkConfig) {
        this(new JSONObject(sdkConfig));
    }

    /**
     * Throws JSONException when the text is not a valid JSON object, before any instance exists.
     */
    public MRGSGDPRLocalization(@NonNull String json) throws JSONException {
        this(new JSONObject(json));
    }

    @NonNull
    public JSONObject toJson() {
        // Returns the held object itself, so edits made through it change what this instance's
        // getters return.
        return originalJson;
    }

    @NonNull
    public String getSubmitButton() {
        return originalJson.optString(J_GDPR_SUBMIT_BUTTON);
    }

    @NonNull
    public String getContinueButton() {
        return originalJson.optString(J_GDPR_CONTINUE_BUTTON);
    }

    @NonNull
    public String getHeader() {
        return originalJson.optString(J_GDPR_HEADER);
    }

    @NonNull
    public String getText() {
        return originalJson.optString(J_GDPR_TEXT);
    }

    @NonNull
    public String getUpdatedHeader() {
        return originalJson.optString(J_GDPR_UPDATE_HEADER);
    }

    @NonNull
    public String getUpdateText() {
        return originalJson.optString(J_GDPR_UPDATE_TEXT);
    }

    @NonNull
    public String getPublisherUpdateText() {
        return originalJson.optString(J_GDPR_PUBLISHER_UPDATE_TEXT);
    }

    @NonNull
    public String getAdvertisingText() {
        return originalJson.optString(J_GDPR_ADVERTISING_TEXT);
    }

    @NonNull
    public String getAdvertisingCheckBox() {
        return originalJson.optString(J_GDPR_ADVERTISING_CHECK_BOX);
    }

    @NonNull
    public String getUpdateCheckBox() {
        return originalJson.optString(J_GDPR_UPDATE_CHECK_BOX);
    }

    @NonNull
    public String getLanguage() {
        // Lower-cased so "EN" and "en" read the same; a missing key gives an empty string.
        return originalJson.optString(J_LANGUAGE).toLowerCase();
    }

    /**
     * Collects texts into a fresh JSONObject. build passes that same object to the new instance,
     * so setters called after build still change the built localization.
     */
    public static final class Builder {
        private final JSONObject json = new JSONObject();

        private void putString(@NonNull String key, @Nullable String value) {
            try {
                // With Android's org.json put, a null value removes the key. Setting null after a
                // text therefore clears it, and the getter then returns an empty string.
                json.put(key, value);
            } catch (JSONException e) {
                // Errors are logged and swallowed so the setter chain goes on; the failed key is
                // simply left unset.
                Log.e("MRGSGDPR", "MRGSGDPRLocalization exception: " + e.getMessage(), e);
            }
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setSubmitButton(@Nullable String submitButton) {
            putString(J_GDPR_SUBMIT_BUTTON, submitButton);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setContinueButton(@Nullable String continueButton) {
            putString(J_GDPR_CONTINUE_BUTTON, continueButton);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setHeader(@Nullable String header) {
            putString(J_GDPR_HEADER, header);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setText(@Nullable String text) {
            putString(J_GDPR_TEXT, text);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setUpdatedHeader(@Nullable String updatedHeader) {
            putString(J_GDPR_UPDATE_HEADER, updatedHeader);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setUpdateText(@Nullable String updateText) {
            putString(J_GDPR_UPDATE_TEXT, updateText);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setPublisherUpdateText(@Nullable String publisherUpdateText) {
            putString(J_GDPR_PUBLISHER_UPDATE_TEXT, publisherUpdateText);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setAdvertisingText(@Nullable String advertisingText) {
            putString(J_GDPR_ADVERTISING_TEXT, advertisingText);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setAdvertisingCheckBox(@Nullable String advertisingCheckBox) {
            putString(J_GDPR_ADVERTISING_CHECK_BOX, advertisingCheckBox);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setUpdateCheckBox(@Nullable String updateCheckBox) {
            putString(J_GDPR_UPDATE_CHECK_BOX, updateCheckBox);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization.Builder setLanguage(@Nullable String language) {
            putString(J_LANGUAGE, language);
            return this;
        }

        @NonNull
        public MRGSGDPRLocalization build() {
            return new MRGSGDPRLocalization(json);
        }
    }
}
