/*
 * Builds a read-only snapshot of the remote configuration from a JSON object. Each field is read
 * with a lenient opt call, so a missing key falls back to a default rather than throwing. The
 * nested showcase, ironsource and ironsource-adapter objects go to their own parsers and stay null
 * when absent or not JSON objects. The full received JSON is kept as a string so it can be saved
 * and logged as a whole.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class MRGSConfig {
    /**
     * Fallback used when gdprDate is missing or not a number.
     */
    static final long DEFAULT_GDPR_DATE = 1591736400L;
    static final int DEFAULT_GDPR_VERSION = 1591736400;
    /**
     * Billing version assumed when the key is missing; only version 2 turns new billing on.
     */
    static final int DEFAULT_BILLING_CODE_BASE = 1;

    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_TEST_PROJECT = "testProject";
    private static final String J_BILLING_VERSION = "billingVersion";
    private static final String J_AF_AD_REVENUE_REPORTING_ENABLED = "afAdRevenueReportingEnabled";
    private static final String J_SHOWCASE = "showcase";
    private static final String J_IRON_SOURCE = "ironsource";
    private static final String J_IRON_SOURCE_ADAPTER = "ironsource-adapter";
    private static final String J_DISABLE_AUTO_TRACKING = "disableAutotracking";

    private final String bundleId;
    private final String externId;
    private final long gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final boolean isNewBillingAvailable;
    private final boolean isAfAdRevenueReportingEnabled;
    private final String originalJson;
    @Nullable
    private final ShowcaseConfig showcaseConfig;
    @Nullable
    private final IronSourceConfig ironSourceConfig;
    @Nullable
    private final IronSourceAdapterConfig ironSourceAdapterConfig;
    private final boolean autotrackingDisabled;

    private MRGSConfig(@NonNull JSONObject data) {
        // optString returns an empty string for a missing key, so the string getters do not return
        // null.
        this.bundleId = data.optString(J_BUNDLE_ID);
        this.externId = data.optString(J_EXTERN_ID);
        this.gdprDate = data.optLong(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        this.gdprVersion = data.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // True only for the integer 1; a missing key or any other number gives false.
        this.shouldUseLocaleForMyGames = data.optInt(J_MY_GAMES_LOCALE) == 1;
        this.platformNum = data.optInt(J_PLATFORM_NUM);
        this.platformTitle = data.optString(J_PLATFORM_TITLE);
        // Defaults to false when the key is missing or cannot be read as a boolean.
        this.isTestProject = data.optBoolean(J_TEST_PROJECT);
        // With the key missing, the default 1 is compared with 2, so new billing stays off.
        this.isNewBillingAvailable = data.optInt(J_BILLING_VERSION, DEFAULT_BILLING_CODE_BASE) == 2;
        this.isAfAdRevenueReportingEnabled = data.optBoolean(J_AF_AD_REVENUE_REPORTING_ENABLED);

        final JSONObject showcase = data.optJSONObject(J_SHOWCASE);
        // A missing or non-object value leaves showcaseConfig null, so getShowcaseConfig callers
        // must null-check.
        this.showcaseConfig = (showcase != null) ? ShowcaseConfig.from(showcase) : null;

        final JSONObject ironSource = data.optJSONObject(J_IRON_SOURCE);
        this.ironSourceConfig = (ironSource != null) ? IronSourceConfig.from(ironSource) : null;

        final JSONObject ironSourceAdapter = data.optJSONObject(J_IRON_SOURCE_ADAPTER);
        this.ironSourceAdapterConfig = (ironSourceAdapter != null) ? IronSourceAdapterConfig.from(ironSourceAdapter) : null;

        // Unlike the flags above, any non-zero value counts; e.g. 2 disables autotracking here,
        // where it would be false for the "== 1" flags.
        this.autotrackingDisabled = data.optInt(J_DISABLE_AUTO_TRACKING) != 0;
        // Kept so storage can persist the whole received object, including keys this class does
        // not read.
        this.originalJson = data.toString();
    }

    @NonNull
    public static MRGSConfig from(@NonNull JSONObject data) {
        return new MRGSConfig(data);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSConfig{"
               + "bundleId='" + bundleId + '\''
               + ", externId='" + externId + '\''
               + ", gdprDate=" + gdprDate
               + ", gdprVersion=" + gdprVersion
               + ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames
               + ", platformNum=" + platformNum
               + ", platformTitle='" + platformTitle + '\''
               + ", isTestProject=" + isTestProject
               + ", afAdRevenueReportingEnabled=" + isAfAdRevenueReportingEnabled
               + ", originalJson='" + originalJson + '\''
               + ", showcaseConfig=" + showcaseConfig
               + ", ironSourceConfig=" + ironSourceConfig
               + ", ironSourceAdapterConfig=" + ironSourceAdapterConfig
               + ", autotrackingDisabled=" + autotrackingDisabled
               + '}';
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public long getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    @Nullable
    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        return ironSourceAdapterConfig;
    }

    @Nullable
    public IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }

    public int getPlatformNum() {
        return platformNum;
    }

    public String getPlatformTitle() {
        return platformTitle;
    }

    @Nullable
    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    public boolean isAfAdRevenueReportingEnabled() {
        return isAfAdRevenueReportingEnabled;
    }

    public boolean isAutoTrackingDisabled() {
        return autotrackingDisabled;
    }

    public boolean isNewBillingAvailable() {
        return isNewBillingAvailable;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }
}
