package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * A source of one device id (advertising id, vendor id).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface IdClient {

    /**
     * Values that are no real id: empty, and the all-zero id that a device gives when the user
     * limited ad tracking.
     */
    Collection<String> INVALID_IDS = Collections.unmodifiableList(
            Arrays.asList("", "00000000-0000-0000-0000-000000000000"));

    /**
     * The id got earlier, without looking it up; null before.
     */
    @Nullable
    String getId();

    /**
     * Looks the id up; may block, so it is called off the main thread. A missing SDK shows as
     * NoClassDefFoundError.
     */
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;

    boolean hasId();

    interface Info {
        @Nullable
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
