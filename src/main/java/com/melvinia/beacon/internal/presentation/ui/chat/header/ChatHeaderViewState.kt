/*
 * Holds the chat header's state and packs it into a Parcel by hand so it can be saved and
 * restored. writeToParcel writes the five fields in a fixed order, and CREATOR reads them back in
 * that same order. The enum is stored by its name, and the agent data is stored as Serializable.
 * Two getters derive a display name and a placeholder flag from the stored fields.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import app.chat.ui.ChatAgents
import android.os.Parcel
import android.os.Parcelable
import chat.event.ChatAuthor

internal data class ChatHeaderViewState(
    val viewStateUpdate: ChatHeaderViewStateUpdate,
    val title: String = "",
    val subtitle: String = "",
    val agents: ChatAgents? = null,
    val assignedAgent: ChatAuthor? = null
) : Parcelable {

    val assignedAgentName: String
        get() = assignedAgent?.name.orEmpty()

    /**
     * True only when the title is empty and both agents and assignedAgent are set, so an empty
     * title on its own does not count.
     */
    val isPlaceholder: Boolean
        get() = title.isEmpty() && agents != null && assignedAgent != null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the reads in createFromParcel; reordering one side would hand
     * title text to subtitle or break the enum lookup.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(viewStateUpdate.name)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeSerializable(agents)
        parcel.writeSerializable(assignedAgent)
    }

    companion object CREATOR : Parcelable.Creator<ChatHeaderViewState> {
        override fun createFromParcel(parcel: Parcel): ChatHeaderViewState {
            return ChatHeaderViewState(
                ChatHeaderViewStateUpdate.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as ChatAgents?,
                parcel.readSerializable() as ChatAuthor?
            )
        }

        override fun newArray(size: Int): Array<ChatHeaderViewState?> {
            return arrayOfNulls(size)
        }
    }
}
