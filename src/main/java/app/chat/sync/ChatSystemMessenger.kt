/*
 * Adds a system-authored line-item event to the local event store. It is saved directly with
 * status RECEIVED, not TO_UPLOAD.
 */
package app.chat.sync

import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import chat.mapping.ChatEventRepository
import chat.mapping.ChatIdGenerator

internal class ChatSystemMessenger(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatEventRepository: ChatEventRepository,
) {

    /**
     * The item text becomes the body. Each call generates a new id, so sending the same item twice
     * stores two events. A failure from saveEvent propagates to the caller.
     */
    suspend fun sendLineItem(item: String) {
        chatEventRepository.saveEvent(
            event = ChatEventApi(
                id = chatIdGenerator.generate(),
                type = ChatEventType.lineItem,
                body = item,
                author = DefaultUsers.SYSTEM_AUTHOR_API,
            ),
            status = ChatEventStatus.RECEIVED,
        )
    }
}
