/*
 * Reads one flag from a JSON object: loadWhileShow is on only when that field is the integer 1.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class IronSourceAdapterConfig {
    private static final String J_LOAD_WHILE_SHOW = "loadWhileShow";

    private final boolean isLoadWhileShow;

    private IronSourceAdapterConfig(@NonNull JSONObject data) {
        // optInt yields 0 for a missing or non-numeric field, so an absent key means false.
        isLoadWhileShow = data.optInt(J_LOAD_WHILE_SHOW) == 1;
    }

    @NonNull
    public static IronSourceAdapterConfig from(@NonNull JSONObject data) {
        return new IronSourceAdapterConfig(data);
    }

    @Override
    public String toString() {
        return "IronSourceAdapterConfig{" + "isLoadWhileShow=" + isLoadWhileShow + '}';
    }

    public boolean isLoadWhileShow() {
        return isLoadWhileShow;
    }
}
