/*
 * Holds one thread message's text, author, timestamp, attachments and flags, and lets it cross a
 * Parcel. The secondary constructor reads the fields in exactly the order writeToParcel writes
 * them, and CREATOR wraps that constructor.
 */
package app.beacon.state

import android.os.Parcel
import android.os.Parcelable
import com.melvinia.beacon.internal.domain.model.BeaconAttachment

data class BeaconThreadUi(
    val id: String,
    val body: String,
    val author: Author,
    val createdAt: String,
    val attachments: List<BeaconAttachment>,
    val customerViewed: Boolean,
    val isLastMessage: Boolean = false
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readParcelable<Author>(BeaconThreadUi::class.java.classLoader)!!,
        parcel.readString()!!,
        List(parcel.readInt()) { BeaconAttachment.CREATOR.createFromParcel(parcel) },
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(body)
        out.writeParcelable(author, flags)
        out.writeString(createdAt)
        out.writeInt(attachments.size)
        attachments.forEach { it.writeToParcel(out, flags) }
        // Booleans travel as 1 or 0 ints, and the read side treats any nonzero value as true.
        out.writeInt(if (customerViewed) 1 else 0)
        out.writeInt(if (isLastMessage) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BeaconThreadUi> {
            override fun createFromParcel(parcel: Parcel) = BeaconThreadUi(parcel)
            override fun newArray(size: Int) = arrayOfNulls<BeaconThreadUi>(size)
        }
    }
}
