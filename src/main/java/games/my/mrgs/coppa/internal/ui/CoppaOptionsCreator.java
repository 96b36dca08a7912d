/*
 * Implements the raw Parcelable.Creator, rebuilding CoppaOptions from a Parcel and allocating
 * CoppaOptions-typed arrays.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class CoppaOptionsCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel source) {
        return new CoppaOptions(source);
    }

    public final Object[] newArray(int size) {
        return new CoppaOptions[size];
    }

}
