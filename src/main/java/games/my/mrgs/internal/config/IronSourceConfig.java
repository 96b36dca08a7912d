/*
 * Parses a JSON object into a segments-enabled flag and a list of revenue segments, each with a
 * name and lower and upper revenue bounds. Entries that fail to parse are logged and skipped, so
 * the list can be shorter than the JSON array. The list is filled once in the constructor and
 * returned directly by its getter.
 */
package games.my.mrgs.internal.config;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class IronSourceConfig {
    private static final String J_SEGMENTS_ENABLED = "segmentsEnabled";
    private static final String J_SEGMENTS = "segments";

    private final boolean isSegmentEnabled;
    private final List<Segment> segments = new ArrayList<>();

    private IronSourceConfig(@NonNull JSONObject data) {
        // Enabled only for the integer 1; a missing key gives 0 and so false.
        this.isSegmentEnabled = data.optInt(J_SEGMENTS_ENABLED) == 1;
        final JSONArray segments = data.optJSONArray(J_SEGMENTS);
        if (segments != null) {
            for (int i = 0; i < segments.length(); i++) {
                try {
                    // optJSONObject returns null for a non-object entry, the Segment constructor
                    // then throws NullPointerException, and the catch below logs and skips that
                    // entry.
                    final Segment segment = new Segment(segments.optJSONObject(i));
                    this.segments.add(segment);
                } catch (Exception e) {
                    Log.d("MRGService", "Couldn't parse segment, cause: " + e);
                }
            }
        }
    }

    @NonNull
    public static IronSourceConfig from(@NonNull JSONObject data) {
        return new IronSourceConfig(data);
    }

    //region -[Java.Object]-------------------------------------------------------------
    @NonNull
    @Override
    public String toString() {
        return "IronSourceConfig{" + "isSegmentEnabled=" + isSegmentEnabled + ", segments=" + segments + "}";
    }
    //endregion

    public static class Segment {
        private static final String J_NAME = "name";
        private static final String J_MIN_REVENUE = "minRevenue";
        private static final String J_MAX_REVENUE = "maxRevenue";

        public final String name;
        public final double minRevenue;
        public final double maxRevenue;

        public Segment(@NonNull JSONObject data) {
            this.name = data.optString(J_NAME);
            // A missing or non-numeric lower bound becomes NaN, which makes every numeric
            // comparison against it false.
            this.minRevenue = data.optDouble(J_MIN_REVENUE);
            // A missing upper bound defaults to Double.MAX_VALUE, leaving the segment open-ended
            // above.
            this.maxRevenue = data.optDouble(J_MAX_REVENUE, Double.MAX_VALUE);
        }

        @NonNull
        @Override
        public String toString() {
            return "Segment{" + "name='" + name + '\'' + ", minRevenue=" + minRevenue + ", maxRevenue=" + maxRevenue
                   + "}";
        }
    }

    //region -[Getter|Setter]-----------------------------------------------------------
    @NonNull
    public List<Segment> getSegments() {
        // Returns the live list, so a caller's changes alter this config too.
        return segments;
    }

    public boolean isSegmentEnabled() {
        return isSegmentEnabled;
    }
    //endregion
}
