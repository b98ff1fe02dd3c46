/*
 * Models who wrote a thread message as a sealed parcelable hierarchy: a Customer with initials
 * plus an optional name and image, or the Visitor or Bot singleton. Each subtype writes its own
 * fields, and its CREATOR reads them back in the same order. A parcelled Author therefore comes
 * back as an equal Customer or as the same singleton instance.
 */
package app.beacon.state

import android.os.Parcel
import android.os.Parcelable

sealed class Author : Parcelable {

    data class Customer(val initials: String, val name: String?, val image: String?) : Author() {
        /**
         * Reads the fields in the order writeToParcel wrote them. A null initials value throws
         * here, while name and image may be null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString()
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(initials)
            out.writeString(name)
            out.writeString(image)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Customer> {
                override fun createFromParcel(parcel: Parcel) = Customer(parcel)
                override fun newArray(size: Int) = arrayOfNulls<Customer>(size)
            }
        }
    }

    object Visitor : Author() {
        override fun writeToParcel(out: Parcel, flags: Int) { out.writeInt(1) }
        override fun describeContents() = 0
        @JvmField
        val CREATOR = object : Parcelable.Creator<Visitor> {
            // Consumes the marker int written above so the parcel position lines up for whatever
            // follows, then returns the existing singleton instead of a new one. Bot below does
            // the same.
            override fun createFromParcel(parcel: Parcel): Visitor { parcel.readInt(); return Visitor }
            override fun newArray(size: Int) = arrayOfNulls<Visitor>(size)
        }
    }

    object Bot : Author() {
        override fun writeToParcel(out: Parcel, flags: Int) { out.writeInt(1) }
        override fun describeContents() = 0
        @JvmField
        val CREATOR = object : Parcelable.Creator<Bot> {
            override fun createFromParcel(parcel: Parcel): Bot { parcel.readInt(); return Bot }
            override fun newArray(size: Int) = arrayOfNulls<Bot>(size)
        }
    }
}
