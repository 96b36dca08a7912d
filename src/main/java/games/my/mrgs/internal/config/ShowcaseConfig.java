/*
 * Parses a showcase JSON object into a hide-header flag, set only when that field is the integer
 * 1, and an image URL string.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ShowcaseConfig {
    private static final String J_HIDE_HEADER = "hideHeader";
    private static final String J_IMAGE_URL = "imageUrl";

    private final boolean hideHeader;
    private final String imgUrl;

    private ShowcaseConfig(@NonNull JSONObject data) {
        this.hideHeader = data.optInt(J_HIDE_HEADER, 0) == 1;
        // A missing key yields an empty string rather than null.
        this.imgUrl = data.optString(J_IMAGE_URL);
    }

    @NonNull
    public static ShowcaseConfig from(@NonNull JSONObject data) {
        return new ShowcaseConfig(data);
    }

    @NonNull
    @Override
    public String toString() {
        return "ShowcaseConfig{" + "hideHeader=" + hideHeader + " imgUrl=" + imgUrl + '}';
    }

    @Nullable
    public String getImgUrl() {
        return imgUrl;
    }

    public boolean shouldHideHeader() {
        return hideHeader;
    }
}
