/*
 * Makes an optional Contents document parcelable by writing a presence flag ahead of it, then
 * reading that flag back to decide whether to unpack one.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class Payload(val document: Contents?): Parcelable {
    /**
     * Zero declares no special objects, such as file descriptors, in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag must precede the document so that createFromParcel, which reads in the same
        // order, knows whether Contents data follows.
        if (document != null) {
            dest.writeInt(1)
            document.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Payload> = object : Parcelable.Creator<Payload> {
            override fun createFromParcel(input: Parcel): Payload {
                return Payload(if (input.readInt() != 0) Contents.CREATOR.createFromParcel(input) else null)
            }

            override fun newArray(size: Int): Array<Payload?> {
                return arrayOfNulls(size)
            }
        }
    }
}
