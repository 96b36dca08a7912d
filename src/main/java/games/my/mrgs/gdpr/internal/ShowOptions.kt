/*
 * Carries the settings needed to show the consent page across a Parcel: file name, project id,
 * publisher, background colour, link policy, host and localization. writeToParcel and the Parcel
 * constructor must read and write fields in the same order. Changing the order in one without the
 * other shifts every later value.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ShowOptions(
    val projectId: String,
    val fileName: String,
    val publisher: String,
    val backgroundColor: Int,
    val isExternalLinksInWebViewAllowed: Boolean,
    val host: String? = null,
    val localization: Localization? = null
)  : Parcelable {

    /**
     * Localization appears through its default object toString, because that class does not
     * override it.
     */
    override fun toString(): String {
        return "ShowOptions(" +
                "projectId='$projectId', " +
                "fileName='$fileName', " +
                "publisher='$publisher', " +
                "host='$host', " +
                "backgroundColor=$backgroundColor, " +
                "isExternalLinksInWebViewAllowed=$isExternalLinksInWebViewAllowed, " +
                "localization=$localization" +
                ")"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectId)
        parcel.writeString(fileName)
        parcel.writeString(publisher)
        parcel.writeInt(backgroundColor)
        // The boolean is stored as a byte, 1 for true and 0 for false. Reading treats any nonzero
        // byte as true.
        parcel.writeByte(if (isExternalLinksInWebViewAllowed) 1 else 0)
        parcel.writeString(host)
        // Localization is written as its own nested Parcelable and may be null.
        parcel.writeParcelable(localization, flags)
    }

    /**
     * The first three strings are required and throw if null. Host and localization may come back
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readParcelable(Localization::class.java.classLoader)
    )

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShowOptions> {
        override fun createFromParcel(parcel: Parcel): ShowOptions {
            return ShowOptions(parcel)
        }

        override fun newArray(size: Int): Array<ShowOptions?> {
            return arrayOfNulls(size)
        }
    }
}
