/*
 * Carries parsed article text and metadata across Android Parcels. writeToParcel and the Parcel
 * constructor must handle fields in the same order, and length is written as a presence flag
 * followed by its value.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class Contents(
    val byline: String?,
    val content: String?,
    val dir: String?,
    val excerpt: String?,
    val length: Int?,
    val siteName: String?,
    val textContent: String,
    val title: String
) :
    Parcelable {
    /**
     * Reads in writeToParcel's order; textContent and title use !!, so a null read there throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(byline)
        parcel.writeString(content)
        parcel.writeString(dir)
        parcel.writeString(excerpt)
        // A presence flag precedes the optional length
        if (length != null) {
            parcel.writeInt(1)
            parcel.writeInt(length)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(siteName)
        parcel.writeString(textContent)
        parcel.writeString(title)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's Parcelable lookup finds it; unparcelling goes through the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<Contents> {
        override fun createFromParcel(parcel: Parcel): Contents {
            return Contents(parcel)
        }

        override fun newArray(size: Int): Array<Contents?> {
            return arrayOfNulls(size)
        }
    }
}
