/*
 * Immutable error holding an int code and a nullable text, flattened to a Parcel as the int
 * followed by the string and rebuilt by CREATOR in the same order.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Error reported to the SDK's callbacks: a code and a message. Parcelable, so it can travel in a
 * Bundle.
 */
public final class MRGSError implements Parcelable {

    public static final Parcelable.Creator<MRGSError> CREATOR = new Parcelable.Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            // Reads the int before the string, matching writeToParcel; a different order would
            // misread the parcel.
            return new MRGSError(in.readInt(), in.readString());
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    private final int errorCode;
    @Nullable
    private final String errorText;

    public MRGSError(int errorCode, @Nullable String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getErrorText() {
        return errorText;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must stay in step with createFromParcel: code first, then text.
        parcel.writeInt(errorCode);
        parcel.writeString(errorText);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{errorCode=" + errorCode + ", errorText='" + errorText + '\'' + '}';
    }
}
