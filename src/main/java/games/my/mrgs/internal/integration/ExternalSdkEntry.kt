/*
 * Holds an SDK's display name, the class to probe, and an optional static version method.
 */
package games.my.mrgs.internal.integration

internal data class ExternalSdkEntry(val sdkName: String, val sdkClassName: String, val sdkMethodName: String?) {
    override fun toString(): String =
        "ExternalSdk(sdkName=$sdkName, sdkClassName=$sdkClassName, sdkMethodName=$sdkMethodName)"
}
