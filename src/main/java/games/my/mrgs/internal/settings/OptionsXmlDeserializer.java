/*
 * Builds MRGServiceParams from the Options section of the XML config. deserialize collects each
 * child element's trimmed text into a name-to-text map. parseData applies the recognised keys to a
 * params object created with the app id and secret given to the constructor, removing each key as
 * it goes. Keys left over are reported to the integration check and logged as a warning. A missing
 * or unmatched platform throws IllegalArgumentException.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OptionsXmlDeserializer extends XmlDeserializer<MRGServiceParams> {

    // platform
    private static final String J_PLATFORM = "platform";

    // options
    private static final String J_DEBUG = "debug";
    /**
     * These constants are the child element names looked up in the map. They are HashMap keys, so
     * matching is exact and case-sensitive.
     */
    private static final String J_TEST_DEVICE = "testDevice";
    private static final String J_CRASH_REPORTS = "crashReports";
    private static final String J_PUSH_ICON = "pushIcon";
    private static final String J_PUSH_LARGE_ICON = "pushLargeIcon";
    private static final String J_DEFERRED_PUSH_START = "deferredPushStart";
    private static final String J_BILLING_SUBSTITUTION = "billingSubstitution";
    private static final String J_USER_ANONYMIZATION = "userAnonymization";
    private static final String J_UTM_SOURCE = "utmSource";
    private static final String J_BILLING_VERSION_AT_FIRST_RUN = "billingVersionAtFirstRun";
    private static final String J_AUTOMATIC_PAYMENT_TRACKING = "automaticPaymentTracking";
    private static final String J_CLEAR_NOTIFICATION_TRAY_ENABLED = "clearNotificationTray";

    private static final String CONFIG_TAG_OPTIONS = "Options";

    /**
     * The id and secret come from the caller, not from the XML.
     */
    @NonNull
    private final String appId;
    @NonNull
    private final String appSecret;

    @NonNull
    private MRGServiceParams parseData(@NonNull Map<String, String> optionsDataMap) {
        // remove, not get, so that afterwards the map holds only the tags nobody recognised.
        final String platformName = optionsDataMap.remove(J_PLATFORM);
        final MRGSPlatform platform = readPlatform(platformName);

        if (platform == null) {
            String message = "Couldn't read \"platform\": " + platformName + " from \"Options\" section of MRGService.xml config";
            throw new IllegalArgumentException(message);
        }

        MRGServiceParams serviceParams = MRGServiceParams.init(appId, appSecret, platform);
        // Absent tags take the default, but text is run through Boolean.parseBoolean. For example,
        // <debug>yes</debug> and an empty <debug/> both give false.
        serviceParams.setDebuggable(readBoolean(optionsDataMap.remove(J_DEBUG), false));
        serviceParams.setTestDevice(readBoolean(optionsDataMap.remove(J_TEST_DEVICE), false));
        serviceParams.setCrashReportEnabled(readBoolean(optionsDataMap.remove(J_CRASH_REPORTS), false));
        // Icon names are passed on as raw text; a missing tag passes null.
        serviceParams.setPushIcon(optionsDataMap.remove(J_PUSH_ICON));
        serviceParams.setPushIconLarge(optionsDataMap.remove(J_PUSH_LARGE_ICON));
        serviceParams.setDeferredPushStart(readBoolean(optionsDataMap.remove(J_DEFERRED_PUSH_START), false));

        // clearNotificationTray and automaticPaymentTracking default to true when absent, while
        // the other flags default to false.
        serviceParams.setClearNotificationTrayEnabled(readBoolean(optionsDataMap.remove(J_CLEAR_NOTIFICATION_TRAY_ENABLED), true));
        serviceParams.setBillingSubstitution(optionsDataMap.remove(J_BILLING_SUBSTITUTION));
        serviceParams.setUserAnonymizationEnabled(readBoolean(optionsDataMap.remove(J_USER_ANONYMIZATION), false));
        serviceParams.setUtmSource(optionsDataMap.remove(J_UTM_SOURCE));
        serviceParams.setAutomaticPaymentTracking(readBoolean(optionsDataMap.remove(J_AUTOMATIC_PAYMENT_TRACKING), true));
        // Defaults to 1. For example, "2" gives 2, while "v2" logs the parse error and also falls
        // back to 1.
        serviceParams.setBillingVersionAtFirstRun(readInt(optionsDataMap.remove(J_BILLING_VERSION_AT_FIRST_RUN), 1));
        return serviceParams;
    }

    @Nullable
    private MRGSPlatform readPlatform(@Nullable String platformName) {
        // Case-insensitive match against each MRGSPlatform's platformName. Empty, absent or
        // unmatched text yields null.
        if (MRGSStringUtils.isNotEmpty(platformName)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                if (platform.platformName.equalsIgnoreCase(platformName)) {
                    return platform;
                }
            }
        }

        return null;
    }

    @VisibleForTesting
    public OptionsXmlDeserializer(@NonNull String appId, @NonNull String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @NonNull
    public static OptionsXmlDeserializer newInstance(@NonNull String appId, @NonNull String appSecret) {
        return new OptionsXmlDeserializer(appId, appSecret);
    }

    @Override
    public MRGServiceParams deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        Map<String, String> optionsData = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_OPTIONS);

        String name;

        // readString leaves the parser on the child's end tag, so next() moves to whitespace, the
        // following child, or the closing Options tag that ends the loop. A child that holds
        // elements makes readString throw.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (CONFIG_TAG_OPTIONS.equals(parser.getName())) {
                break;
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                // A repeated tag overwrites the earlier value, so the last occurrence wins.
                optionsData.put(name, readString(parser, name));
            }
        }

        // Confirms the loop stopped on the closing Options tag; a break on END_DOCUMENT makes this
        // throw.
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_OPTIONS);
        // Must run before the emptiness check, since parseData removes the keys it recognizes.
        // Leftovers are reported but don't fail the parse.
        MRGServiceParams serviceParams = parseData(optionsData);
        if (!optionsData.isEmpty()) {
            String error = "unknown \"Options\" params: " + optionsData.toString();
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", error);
            MRGSLog.warning("MRGService.xml " + error);
        }

        return serviceParams;
    }
}
