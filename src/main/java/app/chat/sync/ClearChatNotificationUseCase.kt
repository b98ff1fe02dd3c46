/*
 * Cancels the notification keyed by the stored chat envelope's id; when the DAO holds no envelope,
 * nothing is cancelled.
 */
package app.chat.sync

import beacon.notification.ChatNotifier
import com.melvinia.beacon.internal.data.local.db.ChatEventDao

/** Takes down the current chat's notification. */
internal class ClearChatNotificationUseCase(private val chatNotifier: ChatNotifier, private val dao: ChatEventDao) {
    operator fun invoke() {
        dao.getEnvelope()?.let { chatNotifier.cancelChat(it.id) }
    }
}
