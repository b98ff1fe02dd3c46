/*
 * Holds everything the chat screen renders, and parcels it by hand into the activity's saved
 * state. writeToParcel writes the fields in one order and CREATOR reads them back in the same
 * order, leaving messages at their empty default. The derived flags read from these fields, and
 * EndInfoBase records how the chat ended.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.os.Parcel
import android.os.Parcelable
import chat.event.ChatAttachmentEvent
import chat.event.ChatAuthor
import chat.event.ChatEvent
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import java.io.Serializable

/**
 * The chat screen's state. The messages are not parcelled: the transcript comes back from the
 * chat database when the screen starts again.
 */
internal data class ChatViewState(
    val step: ChatStep = ChatStep.INITIAL,
    val isCreatingChat: Boolean = false,
    val isMissingEmail: Boolean = false,
    val agent: ChatAuthor? = null,
    val availableAgents: List<BeaconAgent> = emptyList(),
    val isConnected: Boolean = false,
    val isRatingVisible: Boolean = false,
    val lastState: EndInfoBase? = null,
    val messages: List<ChatEvent> = emptyList()
) : Parcelable {

    val isChatStarted: Boolean
        get() = isCreatingChat

    /** The rating is being given: ending now closes the rating instead. */
    val isInProgress: Boolean
        get() = isRatingVisible

    /**
     * Any end record counts here, an Error as much as a user's end.
     */
    val isEnded: Boolean
        get() = lastState != null

    /** The customer's files in the transcript, counted against the attachment limit. */
    val existingUploads: Int
        get() = messages.count { it is ChatAttachmentEvent && it.author.type == AuthorType.customer }

    /**
     * Serializable because the end record is written to the parcel with writeSerializable.
     */
    sealed class EndInfoBase : Serializable {
        data class Error(val throwable: Throwable) : EndInfoBase()
        data class EndInfo(val shouldCapture: Boolean, val shouldShowPrevious: Boolean) : EndInfoBase()
        object UserEnded : EndInfoBase()
        object Stale : EndInfoBase()
        data class Ended(val isUserAction: Boolean) : EndInfoBase()
    }

    /**
     * The order here is a contract with createFromParcel: adding or moving a field means changing
     * both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(step.name)
        // Booleans are written as ints, 1 for true; reading treats any non-zero value as true.
        parcel.writeInt(if (isCreatingChat) 1 else 0)
        parcel.writeInt(if (isMissingEmail) 1 else 0)
        parcel.writeSerializable(agent)
        // The count comes first so the reader knows how many agents to read back. Each agent
        // follows as four strings, so two agents write 1 + 8 entries.
        parcel.writeInt(availableAgents.size)
        availableAgents.forEach {
            parcel.writeString(it.name)
            parcel.writeString(it.initials)
            parcel.writeString(it.image)
            parcel.writeString(it.id)
        }
        parcel.writeInt(if (isConnected) 1 else 0)
        parcel.writeInt(if (isRatingVisible) 1 else 0)
        parcel.writeSerializable(lastState)
    }

    override fun describeContents(): Int = 0

    companion object {
        fun initial() = ChatViewState()

        @JvmField
        val CREATOR = object : Parcelable.Creator<ChatViewState> {
            override fun createFromParcel(parcel: Parcel) = ChatViewState(
                ChatStep.valueOf(parcel.readString()!!),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readSerializable() as ChatAuthor?,
                List(parcel.readInt()) { BeaconAgent(parcel.readString(), parcel.readString()!!, parcel.readString(), parcel.readString()) },
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readSerializable() as EndInfoBase?
            )

            override fun newArray(size: Int): Array<ChatViewState?> = arrayOfNulls(size)
        }
    }
}
