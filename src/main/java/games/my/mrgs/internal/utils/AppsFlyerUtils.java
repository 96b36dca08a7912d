package games.my.mrgs.internal.utils;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Reads the AppsFlyer id from the AppsFlyer SDK when the app has it but no module provides the id.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AppsFlyerUtils {

    private static final String APPS_FLYER_LIB = "com.appsflyer.AppsFlyerLib";

    private AppsFlyerUtils() {
    }

    /**
     * Null without a context, without the AppsFlyer SDK, or when it has no id.
     */
    @Nullable
    public static String getAppsFlyerId(@Nullable Context context) {
        if (context == null || !MRGSReflection.isClassExists(APPS_FLYER_LIB)) {
            return null;
        }
        Object appsFlyer = MRGSReflection.invokeStaticMethodWithResult(APPS_FLYER_LIB, "getInstance");
        if (appsFlyer == null) {
            return null;
        }
        Object id = MRGSReflection.invokeDynamicMethod(appsFlyer, "getAppsFlyerUID", new Class[]{Context.class}, context);
        return id instanceof String ? (String) id : null;
    }
}
