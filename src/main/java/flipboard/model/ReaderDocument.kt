/*
 * Parcelable pair of a method string and an optional Payload, written as the string, then a
 * presence flag, then the payload when present.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class ReaderDocument(val method: String, val payload: Payload?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads in this same order, so reordering the writes here without matching
     * them there corrupts the read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(method)
        if (payload != null) {
            dest.writeInt(1)
            payload.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ReaderDocument> = object : Parcelable.Creator<ReaderDocument> {
            override fun createFromParcel(input: Parcel): ReaderDocument {
                // A nonzero flag hands the rest of the parcel to Payload.CREATOR, which then reads
                // its own flag.
                return ReaderDocument(input.readString(), if (input.readInt() != 0) Payload.CREATOR.createFromParcel(input) else null)
            }

            override fun newArray(size: Int): Array<ReaderDocument?> {
                return arrayOfNulls(size)
            }
        }
    }
}
