package chat.view

import androidx.recyclerview.widget.DiffUtil
import chat.event.ChatEvent

internal val diffCallback = object : DiffUtil.ItemCallback<ChatEvent>() {
    // Identity test for list diffing; a temporary old event and a server-confirmed new one always
    // count as the same item, so the row updates in place instead of being removed and reinserted.
    override fun areItemsTheSame(oldChatEventUi: ChatEvent, newChatEventUi: ChatEvent): Boolean {
        // A temporary local event is the same item as its server-confirmed replacement
        return oldChatEventUi.id == newChatEventUi.id ||
                oldChatEventUi.isTemporary() && newChatEventUi.isServerConfirmed()
    }

    override fun areContentsTheSame(oldEvent: ChatEvent, newEvent: ChatEvent): Boolean {
        return oldEvent.hasSameContent(newEvent)
    }
}
