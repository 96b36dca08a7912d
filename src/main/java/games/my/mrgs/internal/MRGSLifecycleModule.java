package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Base of modules that follow the lifecycle; a module overrides only the events it needs.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class MRGSLifecycleModule implements MRGSModule, MRGSLifecycleListener {

    @Override
    public void onAppStart(@NonNull Activity activity) {
    }

    @Override
    public void onAppStop(@NonNull Activity activity) {
    }

    @Override
    public void onStart(@NonNull Activity activity) {
    }

    @Override
    public void onStop(@NonNull Activity activity) {
    }
}
