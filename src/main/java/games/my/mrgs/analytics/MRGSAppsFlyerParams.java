package games.my.mrgs.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * This is a container for the AppsFlyer settings.
 */
@SuppressWarnings("UnusedReturnValue")
public final class MRGSAppsFlyerParams implements MRGSModuleParams {

    /**
     * The only required value, fixed at construction.
     */
    @NonNull
    private final String devKey;
    @Nullable
    private String appInviteOneLink;
    private boolean isDebuggable = false;
    private boolean isForwardMetricsEnabled = false;
    /**
     * Payment forwarding and unified deep linking default to true. All other flags default to
     * false.
     */
    private boolean isForwardPaymentsEnabled = true;
    private boolean shouldUseDeviceIdAsUserId = false;
    private boolean waitForCustomerUserIdEnabled = false;
    private boolean unifiedDeepLinkingEnabled = true;

    /**
     * Time in seconds, 0 by default. The setter does no range check, so negative values are stored
     * as given.
     */
    private int waitForTCF = 0;

    /**
     * Skips the empty-key check that init performs, so production code should go through init.
     */
    @VisibleForTesting
    public MRGSAppsFlyerParams(@NonNull String devKey) {
        this.devKey = devKey;
    }

    /**
     * Init a container with AppsFlyer parameters.
     * See {@link MRGSAppsFlyerParams} for details.
     * @param devKey the Developer key of AppsFlyer, cannot be empty.
     * @return new instance of MRGSAppsFlyerParams initialised with devKey.
     */
    @NonNull
    public static MRGSAppsFlyerParams init(@NonNull String devKey) {
        // Throws for a null or empty key, so no instance from init ever holds an empty devKey.
        Preconditions.checkStringNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty.");
        return new MRGSAppsFlyerParams(devKey);
    }

    /**
     * @see Object#toString()
     * @return String which contains all fields of this container with values.
     */
    @NonNull
    @Override
    public String toString() {
        // devKey goes through MRGSStringUtils.cutCredentials and is not printed as is. The other
        // fields appear unchanged.
        return "MRGSAppsFlyerParams{" +
                "devKey='" + MRGSStringUtils.cutCredentials(devKey) + '\'' +
                ", appInviteOneLink='" + appInviteOneLink + '\'' +
                ", isDebuggable=" + isDebuggable +
                ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                ", useDeviceIdAsUserId=" + shouldUseDeviceIdAsUserId +
                ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                ", unifiedDeepLinkingEnabled=" + unifiedDeepLinkingEnabled +
                ", waitForTCF=" + waitForTCF +
                '}';
    }

    /**
     * Copies every field one by one. A new field must be added here, or copies will silently fall
     * back to its default.
     */
    @VisibleForTesting
    public MRGSAppsFlyerParams(@NonNull MRGSAppsFlyerParams other) {
        devKey = other.devKey;
        appInviteOneLink = other.appInviteOneLink;
        isDebuggable = other.isDebuggable;
        isForwardMetricsEnabled = other.isForwardMetricsEnabled;
        isForwardPaymentsEnabled = other.isForwardPaymentsEnabled;
        shouldUseDeviceIdAsUserId = other.shouldUseDeviceIdAsUserId;
        waitForCustomerUserIdEnabled = other.waitForCustomerUserIdEnabled;
        unifiedDeepLinkingEnabled = other.unifiedDeepLinkingEnabled;
        waitForTCF = other.waitForTCF;
    }

    @Override
    @NonNull
    public MRGSAppsFlyerParams copy() {
        // Gives an instance that later setter calls on the original do not affect. All fields are
        // primitives or immutable Strings, so a field copy is enough.
        return new MRGSAppsFlyerParams(this);
    }

    /**
     * @return (may be null) the AppsFlyer OneLink template ID.
     */
    @Nullable
    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    /**
     * @return AppsFlyer developer key.
     */
    @NonNull
    public String getDevKey() {
        return devKey;
    }

    /**
     * @return what is set via {@link #setWaitForCustomerUserIdEnabled(boolean)}.
     */
    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserIdEnabled;
    }

    /**
     * Gets the time set in {@link #setWaitForTCF(int)}.
     * @return the time set in {@link #setWaitForTCF(int)}.
     */
    public int getWaitForTCF() {
        return waitForTCF;
    }

    /**
     * @return what is set via {@link #setDebuggable(boolean)}.
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * @return what is set via {@link #setForwardMetricsEnabled(boolean)}.
     */
    public boolean isForwardMetricsEnabled() {
        return isForwardMetricsEnabled;
    }

    /**
     * @return what is set via {@link #setForwardPaymentsEnabled(boolean)}.
     */
    public boolean isForwardPaymentsEnabled() {
        return isForwardPaymentsEnabled;
    }

    /**
     * @return what is set via {@link #setUnifiedDeepLinkingEnabled(boolean)}.
     */
    public boolean isUnifiedDeepLinkingEnabled() {
        return unifiedDeepLinkingEnabled;
    }

    /**
     * @return what is set via {@link #setUseDeviceIdAsUserId(boolean)}.
     */
    public boolean shouldUseDeviceIdAsUserId() {
        return shouldUseDeviceIdAsUserId;
    }

    /**
     * @param appInviteOneLink the AppsFlyer OneLink template ID, may be null.
     */
    public void setAppInviteOneLink(@Nullable String appInviteOneLink) {
        this.appInviteOneLink = appInviteOneLink;
    }

    /**
     * @param isDebuggable the debug flag for AppsFlyer.
     */
    public void setDebuggable(boolean isDebuggable) {
        this.isDebuggable = isDebuggable;
    }

    public void setForwardMetricsEnabled(boolean forwardMetricsEnabled) {
        isForwardMetricsEnabled = forwardMetricsEnabled;
    }

    public void setForwardPaymentsEnabled(boolean forwardPaymentsEnabled) {
        isForwardPaymentsEnabled = forwardPaymentsEnabled;
    }

    /**
     * @param unifiedDeepLinkingEnabled "true" is a default value.
     */
    public void setUnifiedDeepLinkingEnabled(boolean unifiedDeepLinkingEnabled) {
        this.unifiedDeepLinkingEnabled = unifiedDeepLinkingEnabled;
    }

    /**
     * @param shouldUseDeviceIdAsUserId whether the device id is used as the user id.
     */
    public void setUseDeviceIdAsUserId(boolean shouldUseDeviceIdAsUserId) {
        this.shouldUseDeviceIdAsUserId = shouldUseDeviceIdAsUserId;
    }

    /**
     * @param waitForCustomerUserIdEnabled whether to wait for the Customer User ID.
     */
    public void setWaitForCustomerUserIdEnabled(boolean waitForCustomerUserIdEnabled) {
        this.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
    }

    /**
     * @param timeInSeconds the value returned by {@link #getWaitForTCF()}.
     */
    public void setWaitForTCF(int timeInSeconds) {
        // Stored as given, with no check. getWaitForTCF returns the same number.
        waitForTCF = timeInSeconds;
    }
}
