package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

/**
 * Marks the mobile tracking module. When one is loaded, the remote config is asked for with mobile
 * tracking on.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MobTrackingBridge {
}
