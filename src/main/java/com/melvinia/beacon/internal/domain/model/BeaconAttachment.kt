/*
 * Makes a thread's attachment Parcelable by hand, so it can be put into intents and bundles.
 */
package com.melvinia.beacon.internal.domain.model

import android.os.Parcel
import android.os.Parcelable

/** A file attached to a thread of a conversation. */
data class BeaconAttachment(
    val id: String,
    val filename: String,
    val url: String? = null
) : Parcelable {

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in that same
     * order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(filename)
        out.writeString(url)
    }

    /**
     * 0 says the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BeaconAttachment> {
            // id and filename are asserted non-null when read back, and url may come back null.
            override fun createFromParcel(parcel: Parcel) =
                BeaconAttachment(parcel.readString()!!, parcel.readString()!!, parcel.readString())

            override fun newArray(size: Int) = arrayOfNulls<BeaconAttachment>(size)
        }
    }
}
