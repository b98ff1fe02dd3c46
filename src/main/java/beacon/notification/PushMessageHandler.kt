/*
 * Routes an incoming push payload to a notifier. A payload with a conversationId becomes a
 * conversation reply. Any other payload is parsed as a chat notification and shown according to
 * its kind. Both notifiers come from Koin by lazy injection, so they are resolved on first use.
 */
package beacon.notification

import app.di.KoinScope
import app.notifications.ChatNotification
import app.notifications.NotificationParser
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import org.koin.core.component.inject

/**
 * The library's push messages (those with a "twi_action" key): a conversation's reply, named by
 * its conversation id, or a chat's message, which NotificationParser reads.
 */
class PushMessageHandler : KoinScope {
    private val chatNotifier: ChatNotifier by inject()
    private val conversationNotifier: ConversationNotifier by inject()

    fun handle(data: Map<String, String>) {
        val conversationId = data["conversationId"]
        if (conversationId != null) {
            // body is read with getValue, so a conversation payload without it throws
            // NoSuchElementException. The other fields may be null.
            conversationNotifier.showConversationReply(
                BeaconConversationReplyNotification(
                    conversationId, data["title"], data.getValue("body"), data["agentName"], data["agentPhotoUrl"]
                )
            )
            return
        }
        when (val notification = NotificationParser().parse(data)) {
            is ChatNotification.ChatReplyNotification -> chatNotifier.showChatReply(notification)
            is ChatNotification.ChatEndedNotification -> chatNotifier.showChatEnded(notification)
            is ChatNotification.ChatInactivityNotification -> chatNotifier.showInactivity(notification)
            // An unrecognised payload is dropped and no notification is shown.
            ChatNotification.UnknownNotification -> Unit
        }
    }
}
