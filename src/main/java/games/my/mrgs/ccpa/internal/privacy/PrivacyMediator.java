/*
 * Collects a PrivacyLibrary for each ad or analytics SDK present at run time and fans the consent
 * choice out to them. The constructor adds IronSource first, then walks the Adapters list,
 * skipping any SDK that IronSource already covers through its own adapter class. allowShareData
 * and preventShareData first store the matching privacy value in default shared preferences, then
 * call every collected library in list order.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PrivacyMediator {
    private static final String TAG = PrivacyMediator.class.getSimpleName();

    /**
     * Filled only during construction; afterwards the two share methods only read it.
     */
    private List<PrivacyLibrary> privacies = new ArrayList<>();

    public PrivacyMediator(@NonNull Activity activity) {
        PrivacyLibrary ironSourcePrivacy = new IronSourcePrivacy(activity);
        if (ironSourcePrivacy.isLibraryExists()) {
            privacies.add(ironSourcePrivacy);
        }
        prepareOtherPrivacyLibs(activity, ironSourcePrivacy.isLibraryExists());
    }

    @Nullable
    private PrivacyLibrary createPrivacyLib(@NonNull Class<? extends BasePrivacy> privacy, @NonNull Activity ctx) {
        PrivacyLibrary lib = null;
        try {
            Class[] parameterTypes = new Class[]{Activity.class};
            Object[] params = new Object[]{ctx};
            // Each privacy class must declare a constructor taking exactly one Activity. If it is
            // absent or throws, the exception is logged and null is returned, so that SDK is
            // skipped.
            Constructor<? extends BasePrivacy> constructor = privacy.getDeclaredConstructor(parameterTypes);
            lib = constructor.newInstance(params);
            MRGSLog.vp(TAG + " PrivacyLibrary CREATED: " + privacy.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return lib;
    }

    private boolean isIronSourceAdapterExists(@NonNull String adapterName) {
        // For example, the name "AppsFlyer" yields
        // com.ironsource.adapters.appsflyer.AppsFlyerAdapter, so Adapters names must keep the
        // exact casing of the adapter classes.
        String className = "com.ironsource.adapters." + adapterName.toLowerCase(Locale.ENGLISH)
                + "." + adapterName + "Adapter";
        boolean exists = MRGSReflection.isClassExists(className);
        MRGSLog.vp(TAG + " IronSourceAdapter " + (exists ? " FOUND: " : " NOT FOUND: ") + className);
        return exists;
    }

    private void prepareOtherPrivacyLibs(@NonNull Activity activity, boolean ironSourceExists) {
        for (Adapters entry : Adapters.values()) {
            // Without IronSource the adapter check is short-circuited and every entry is tried
            // directly.
            if (ironSourceExists && isIronSourceAdapterExists(entry.name)) {
                MRGSLog.vp(TAG + " skip creation PrivacyLibrary " + entry.privacyClass.getName());

            } else {
                PrivacyLibrary lib = createPrivacyLib(entry.privacyClass, activity);
                if (lib != null) {
                    // A created library is kept only when its SDK class exists, so absent SDKs are
                    // never called later.
                    if (lib.isLibraryExists()) {
                        privacies.add(lib);
                    } else {
                        MRGSLog.vp(TAG + " " + entry.name + " not found");
                    }
                }
            }
        }
    }

    public void allowShareData(@NonNull Context context) {
        MRGSLog.function();
        // apply() writes asynchronously without waiting; the value is stored even when no library
        // was collected.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABUSPrivacy_String", BasePrivacy.OPT_IN).apply();
        for (PrivacyLibrary privacy : privacies) {
            privacy.allowShareData();
        }
    }

    public void preventShareData(@NonNull Context context) {
        MRGSLog.function();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABUSPrivacy_String", BasePrivacy.OPT_OUT).apply();
        for (PrivacyLibrary privacy : privacies) {
            privacy.preventShareData();
        }
    }

    /**
     * Only networks with an adapter in this project are listed (see README).
     */
    public enum Adapters {

        APPS_FLYER(AppsFlyerPrivacy.class, "AppsFlyer"),
        CHARTBOOST_V8(ChartboostPrivacyV8.class, "Chartboost"),
        FACEBOOK(FacebookPrivacy.class, "Facebook"),
        FIREBASE_ANALYTICS(FirebaseAnalyticsPrivacy.class, "FirebaseAnalytics"),
        BIGO_AD(BigoAdPrivacy.class, "BigoAd"),
        MOLOCO(MolocoLibPrivacy.class, "Moloco");

        Class<? extends BasePrivacy> privacyClass;
        /**
         * Used both in log messages and to build the IronSource adapter class name.
         */
        String name;

        Adapters(Class privacyClass, String name) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }
}
