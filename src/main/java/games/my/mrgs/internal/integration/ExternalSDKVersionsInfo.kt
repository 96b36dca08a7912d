/*
 * Reports the versions of other SDKs present in the app by reflection, keyed by a display name.
 * The constructor lists each SDK's class and, for some, a static method that returns its version.
 * getExternalSdkVersions skips absent classes and calls the method when one is given, otherwise it
 * reads a static field. AppsFlyer is handled apart through its instance method. Lookup errors and
 * non-String values just leave that SDK out of the map.
 */
package games.my.mrgs.internal.integration

import androidx.annotation.RestrictTo
import games.my.mrgs.internal.MRGSReflection

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ExternalSDKVersionsInfo private constructor() {

    private val externalSdkList: MutableList<ExternalSdkEntry> = mutableListOf()

    init {
        externalSdkList.add(ExternalSdkEntry("AppCenter", APPCENTER_SDK_NAME, "getSdkVersion"))
        externalSdkList.add(ExternalSdkEntry("Applovin", APPLOVIN_SDK_NAME, null))
        externalSdkList.add(ExternalSdkEntry("IronSource", IRONSOURCE_SDK_NAME, "getSDKVersion"))
        // After the replace, the class probed is com.my.tracker.MyTracker.
        externalSdkList.add(ExternalSdkEntry("MTracker", MY_TRACKER_SDK_NAME.replace("MT","MyT"), null))
        externalSdkList.add(ExternalSdkEntry("Firebase", FIREBASE_SDK_NAME, null))
        externalSdkList.add(ExternalSdkEntry("Facebook", FACEBOOK_SDK_NAME, "getSdkVersion"))
    }

    private fun getSDKVersionFromField(className: String): String? {
        // A class ending in BuildConfig, such as the Firebase entry, is read from VERSION_NAME;
        // other classes are read from VERSION.
        val fieldName = if (className.endsWith("BuildConfig")) "VERSION_NAME" else  "VERSION"
        return try {
            val version = MRGSReflection.getStaticField(className, fieldName)
            if (version is String) {
                version
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun getSDKVersionFromMethod(className: String, methodName: String): String? {
        return try {
            val version = MRGSReflection.invokeStaticMethodWithResult(className, methodName)
            if (version is String) {
                version
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Needs an instance from getInstance. The version string is split on spaces and its second
     * token is kept, so "A B C" gives "B", and a one-token string adds nothing.
     */
    private fun setAppsflyerVersion(sdkVersionsMap: MutableMap<String, String>) {
        if (!MRGSReflection.isClassExists(APPSFLYER_SDK_NAME)) return
        val appsFlyer = MRGSReflection.invokeStaticMethodWithResult(APPSFLYER_SDK_NAME, "getInstance") ?: return
        try {
            val version = MRGSReflection.invokeDynamicMethod(appsFlyer, "getSdkVersion")
            if (version is String) {
                val split = version.split(" ")
                if (split.size >= 2) {
                    sdkVersionsMap["AppsFlyer"] = split[1]
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * AppsFlyer is added first, then the listed SDKs in order, and a new map is built on each
     * call.
     */
    fun getExternalSdkVersions(): Map<String, String> {
        val sdkVersionsMap: MutableMap<String, String> = mutableMapOf()
        setAppsflyerVersion(sdkVersionsMap)
        for (sdk in externalSdkList) {
            if (!MRGSReflection.isClassExists(sdk.sdkClassName)) continue
            val sdkVersion = if (sdk.sdkMethodName == null) {
                getSDKVersionFromField(sdk.sdkClassName)
            } else {
                getSDKVersionFromMethod(sdk.sdkClassName, sdk.sdkMethodName)
            }
            sdkVersion?.let { sdkVersionsMap[sdk.sdkName] = it }
        }
        return sdkVersionsMap
    }

    companion object {
        private const val TAG = "ExternalSDKVersionsInfo"

        private const val APPCENTER_SDK_NAME = "com.microsoft.appcenter.AppCenter"
        private const val APPLOVIN_SDK_NAME = "com.applovin.sdk.AppLovinSdk"
        private const val IRONSOURCE_SDK_NAME = "com.ironsource.mediationsdk.utils.IronSourceUtils"
        private const val MY_TRACKER_SDK_NAME = "com.my.tracker.MTracker"
        private const val FIREBASE_SDK_NAME = "com.google.firebase.BuildConfig"
        private const val FACEBOOK_SDK_NAME = "com.facebook.FacebookSdk"
        private const val APPSFLYER_SDK_NAME = "com.appsflyer.AppsFlyerLib"

        @Volatile
        private var instance: ExternalSDKVersionsInfo? = null

        @JvmStatic
        fun getInstance(): ExternalSDKVersionsInfo? {
            // Double-checked locking: the volatile field is read again under the class lock, so
            // only one instance is created.
            var result = instance
            if (result == null) {
                synchronized(ExternalSDKVersionsInfo::class.java) {
                    result = instance
                    if (result == null) {
                        instance = ExternalSDKVersionsInfo()
                        result = instance
                    }
                }
            }
            return result
        }
    }
}
