/*
 * Holds one language's consent strings read from a JSON object and lets the object travel through
 * a Parcel. Every field is read once at construction with optString, so a missing key becomes an
 * empty string rather than an error. Parceling writes only the JSON text, and the Parcel
 * constructor reparses it, which rebuilds every field.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo
import org.json.JSONObject
import java.util.Locale

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class Localization(val json: JSONObject): Parcelable {
    /**
     * Lowercased with the root locale, so comparisons such as the "ko" check see one stable form.
     */
    val language: String = json.optString("language").lowercase(Locale.ROOT)
    val header: String = json.optString("gdpr_header")
    val updatedHeader: String = json.optString("gdpr_update_header")
    val text: String = json.optString("gdpr_text")
    val updateText: String = json.optString("gdpr_update_text")
    val updateCheckBox: String = json.optString("gdpr_update_check_box")
    val advertisingText: String = json.optString("gdpr_advertising_text")
    val advertisingCheckBox: String = json.optString("gdpr_advertising_check_box")
    val submitButton: String = json.optString("gdpr_submit_button")
    val continueButton: String = json.optString("gdpr_continue_button")
    val publisherUpdateText: String = json.optString("gdpr_publisher_update_text")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(json.toString())
    }

    /**
     * A null string throws IllegalStateException, and malformed JSON makes the JSONObject
     * constructor throw JSONException.
     */
    constructor(parcel: Parcel) : this(
        JSONObject(parcel.readString() ?: throw IllegalStateException("Required value was null."))
    )

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Localization> {
        override fun createFromParcel(parcel: Parcel): Localization {
            return Localization(parcel)
        }

        override fun newArray(size: Int): Array<Localization?> {
            return arrayOfNulls(size)
        }
    }
}
