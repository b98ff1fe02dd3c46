/*
 * Wraps the user's text in a new message event with a freshly generated id and the current user as
 * author. It stores the event with the given status, which is TO_UPLOAD unless the caller passes
 * another.
 */
package app.chat.sync

import chat.mapping.ChatEventRepository
import chat.mapping.ChatIdGenerator
import chat.mapping.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/** Stores the user's message; it waits to upload, or as SUBJECT until the chat exists. */
internal class SendChatMessageUseCase(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository
) {
    suspend operator fun invoke(message: String, status: ChatEventStatus = ChatEventStatus.TO_UPLOAD) {
        // A new id is generated on every call, so sending the same text twice stores two separate
        // events.
        chatEventRepository.insertEvent(
            ChatEventApi(id = chatIdGenerator.generate(), type = ChatEventType.message, body = message, author = chatRepository.getCurrentUserApi()),
            status
        )
    }
}
