package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.annotation.RestrictTo

import org.json.JSONObject

/**
 * Keeps the install's GDPR state in its own preferences file: what the user accepted (version,
 * publisher, advertising box) and the latest compliance record with its agreement version and
 * time, which stand in for the server's while it can't be reached.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class VersionHandler {

    /**
     * -1 when the user has accepted no agreement.
     */
    fun getAgreedVersion(context: Context): Int = preferences(context).getInt(KEY_AGREED_VERSION, NO_VERSION)

    /**
     * "" when no publisher was known at the acceptance.
     */
    fun getAgreedPublisher(context: Context): String = preferences(context).getString(KEY_AGREED_PUBLISHER, null).orEmpty()

    fun isAdvertisingAccepted(context: Context): Boolean = preferences(context).getBoolean(KEY_ADVERTISING_ACCEPTED, false)

    /**
     * The agreement version of the latest stored compliance record; 1 (the first version) before
     * any was stored.
     */
    fun getAgreementVersion(context: Context): Int = preferences(context).getInt(KEY_AGREEMENT_VERSION, FIRST_VERSION)

    /**
     * The agreement time of the latest stored compliance record; 0 before any was stored.
     */
    fun getAgreementTime(context: Context): Long = preferences(context).getLong(KEY_AGREEMENT_TIME, 0L)

    fun getLatestCompliance(context: Context): ComplianceInfo? {
        val json = preferences(context).getString(KEY_LATEST_COMPLIANCE, null)
        if (json.isNullOrEmpty()) {
            return null
        }
        return try {
            ComplianceInfo(JSONObject(json))
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't read the stored compliance, cause: ${e.message}", e)
            null
        }
    }

    /**
     * Stores a compliance record received from the server, with its agreement version and time.
     */
    fun setAgreementVersion(context: Context, compliance: ComplianceInfo) {
        preferences(context).edit()
            .putInt(KEY_AGREEMENT_VERSION, compliance.agreementVersion)
            .putLong(KEY_AGREEMENT_TIME, compliance.agreementTime)
            .putString(KEY_LATEST_COMPLIANCE, compliance.originalJson.toString())
            .apply()
    }

    /**
     * Stores an acceptance. A null publisher or advertising flag leaves the stored one as it is.
     */
    fun setAgreedVersion(context: Context, version: Int, publisher: String?, withAdvertising: Boolean?) {
        val editor = preferences(context).edit().putInt(KEY_AGREED_VERSION, version)
        if (publisher != null) {
            editor.putString(KEY_AGREED_PUBLISHER, publisher)
        }
        if (withAdvertising != null) {
            editor.putBoolean(KEY_ADVERTISING_ACCEPTED, withAdvertising)
        }
        editor.apply()
    }

    fun reset(context: Context) {
        preferences(context).edit().clear().apply()
    }

    private fun preferences(context: Context): SharedPreferences {
        return (context.applicationContext ?: context).getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    private companion object {
        const val PREFERENCES_NAME = "mrgs.gdpr"
        const val KEY_AGREED_VERSION = "agreed_version"
        const val KEY_AGREED_PUBLISHER = "agreed_publisher"
        const val KEY_ADVERTISING_ACCEPTED = "advertising_accepted"
        const val KEY_AGREEMENT_VERSION = "agreement_version"
        const val KEY_AGREEMENT_TIME = "agreement_time"
        const val KEY_LATEST_COMPLIANCE = "latest_compliance"
        const val NO_VERSION = -1
        const val FIRST_VERSION = 1
    }
}
