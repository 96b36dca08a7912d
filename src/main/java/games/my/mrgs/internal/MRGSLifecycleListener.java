package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Lifecycle events that MRGSModulesManager passes to modules: the application coming to and
 * leaving the foreground, and each activity resuming and pausing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGSLifecycleListener {

    void onAppStart(@NonNull Activity activity);

    void onAppStop(@NonNull Activity activity);

    void onStart(@NonNull Activity activity);

    void onStop(@NonNull Activity activity);
}
