/*
 * Wraps the domain notifier so that cancelling a conversation's notification is skipped for blank
 * IDs.
 */
package app.conversation

import beacon.notification.ConversationNotifier as DomainConversationNotifier

internal class ConversationNotifier(
    private val conversationNotificationDisplayer: DomainConversationNotifier
) {

    fun cancelNotification(conversationId: String) {
        // An empty or whitespace-only ID, such as "  ", does nothing.
        conversationId.takeIf { !it.isBlank() }?.let {
            conversationNotificationDisplayer.cancelConversation(conversationId)
        }
    }
}
