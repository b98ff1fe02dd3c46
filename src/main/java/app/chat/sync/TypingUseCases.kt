/*
 * Holds two typing signals. The customer's goes straight to the synchronizer service. The help
 * bot's is a local-only event, stored and removed under one fixed id.
 */
package app.chat.sync

import chat.mapping.ChatEventRepository
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/** Whether the customer is typing, for the agent. */
internal class CustomerTypingUseCase(private val chatEventSynchronizerService: ChatEventSynchronizerService) {
    suspend operator fun invoke(isTyping: Boolean) = chatEventSynchronizerService.customerTyping(isTyping)
}

/** The help bot's typing event, which ChatEventSender's next message takes the place of. */
internal class HelpBotTypingUseCase(private val chatEventRepository: ChatEventRepository) {
    suspend operator fun invoke(isTyping: Boolean) {
        if (isTyping) {
            // The event is stored as LOCAL_ONLY with the system author, under a constant id, so
            // the stop branch can find it without keeping any reference.
            chatEventRepository.insertEvent(
                ChatEventApi(id = HELP_BOT_IS_TYPING_EVENT_ID, type = ChatEventType.isTypingMessage, author = DefaultUsers.SYSTEM_AUTHOR_API),
                ChatEventStatus.LOCAL_ONLY
            )
        } else {
            // Stopping deletes the event by that same constant id rather than changing its status.
            chatEventRepository.deleteEvent(HELP_BOT_IS_TYPING_EVENT_ID)
        }
    }

    /** The id ChatEventSender looks for. */
    private companion object {
        const val HELP_BOT_IS_TYPING_EVENT_ID = "HELP_BOT_IS_TYPING_EVENT_ID"
    }
}
