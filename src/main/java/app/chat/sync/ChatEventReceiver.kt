/*
 * Marks incoming chat events as received. receiveChatEvents fetches the events waiting to be
 * received and reads the current user's id. It keeps only message events written by someone else,
 * then updates each kept event's status one by one.
 */
package app.chat.sync

import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import chat.mapping.ChatEventRepository
import chat.mapping.ChatRepository

internal class ChatEventReceiver(
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatErrorHandler: ChatErrorHandler,
) {

    @Throws(ChatApiThrowable::class)
    suspend fun receiveChatEvents() {
        try {
            val events = eventRepository.getEventsToReceive()
            val userId = chatRepository.getCurrentUser().id
            val eventsToReceive = events.filter { it.isFromOtherUser(userId) }
            // The updates run in sequence. If one throws, the earlier ones stay RECEIVED and the
            // rest are skipped.
            eventsToReceive.forEach {
                eventRepository.updateStatus(it, ChatEventStatus.RECEIVED)
            }
        } catch (throwable: ChatApiThrowable) {
            // API failures reach the caller, anything else goes to the error handler
            throw throwable
        } catch (throwable: Throwable) {
            chatErrorHandler.handleError(throwable)
        }
    }

    /**
     * Other event types and the user's own messages keep their status. An event with a null author
     * passes, since null never equals userId.
     */
    private fun ChatEventApi.isFromOtherUser(userId: Long): Boolean =
        type == ChatEventType.message && author?.id != userId
}
