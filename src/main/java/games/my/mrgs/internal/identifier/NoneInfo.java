/*
 * Empty advertising info: there is no id, and limit-ad-tracking is always reported as enabled.
 */
package games.my.mrgs.internal.identifier;

public final class NoneInfo implements IdClient.Info {
    @Override
    public final String getId() {
        return null;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() {
        return true;
    }
}
