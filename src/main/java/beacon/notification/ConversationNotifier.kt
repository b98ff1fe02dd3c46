/*
 * Posts, updates and cancels notifications for conversation replies, following the same pattern as
 * chat notifications with a few differences. The notification id is the conversation id parsed as
 * an Int rather than a hash. Builders open ConversationActivity for that conversation on the
 * general notification channel. Reply intents carry both the conversation id and the notification
 * id. showConversationReply posts when no notification is active and otherwise updates, falling
 * back to posting if the update fails. showConversationMessage only appends to a notification that
 * is already active.
 */
package beacon.notification

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.presentation.push.receiver.ConversationNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import composer.NotificationComposer
import app.notifications.NotificationHelper
import app.ui.LocalizedStrings

internal class ConversationNotifier(
    private val context: Context,
    private val notificationComposer: NotificationComposer,
    private val stringResolver: LocalizedStrings,
    private val androidNotifications: NotificationHelper
) {

    /**
     * Explicit intent to ConversationNotificationReplyReceiver carrying both the conversation id
     * and the notification id, so a reply can be matched to both of them.
     */
    private fun createReplyIntent(notificationId: Int, conversationId: String): Intent {
        return Intent(context, ConversationNotificationReplyReceiver::class.java).apply {
            action = "com.melvinia.beacon.ui.ACTION_REPLY"
            putExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID", conversationId)
            putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
        }
    }

    /**
     * A null or empty agent name falls back to the default agent name for conversation
     * notifications.
     */
    private fun createPerson(name: String?, photo: String?): Person {
        return notificationComposer.createPerson(
            context,
            name.takeUnless { it.isNullOrEmpty() } ?: stringResolver.conversationNotificationDefaultAgentName(),
            photo
        )
    }

    /**
     * A null or empty title falls back to the localized default title for conversation
     * notifications.
     */
    private fun resolveTitle(conversationReplyNotification: BeaconConversationReplyNotification): String =
        conversationReplyNotification.title.takeUnless { it.isNullOrEmpty() }
            ?: stringResolver.conversationNotificationDefaultTitle()

    private fun postConversationReply(
        notificationId: Int,
        conversationReplyNotification: BeaconConversationReplyNotification
    ) {
        val conversationId = conversationReplyNotification.conversationId
        // The builder's default tap action opens ConversationActivity for this conversation.
        val builder = createBuilder(conversationId)
        val title = resolveTitle(conversationReplyNotification)
        val body = conversationReplyNotification.body
        val pendingIntent = createReplyIntent(notificationId, conversationId)

        notificationComposer.postNotification(
            notificationId,
            builder,
            title,
            body,
            createPerson(
                conversationReplyNotification.agentName,
                conversationReplyNotification.agentPhotoUrl
            ),
            pendingIntent
        )
    }

    private fun updateConversationReply(
        activeNotification: Notification,
        notificationId: Int,
        conversationReplyNotification: BeaconConversationReplyNotification
    ) {
        val conversationId = conversationReplyNotification.conversationId
        val builder = createBuilder(conversationId)
        val title = resolveTitle(conversationReplyNotification)
        val body = conversationReplyNotification.body
        val pendingIntent = createReplyIntent(notificationId, conversationId)

        // Unlike the chat update, the resolved title is passed here as well, so updates can change
        // the notification's title.
        val hasUpdated = notificationComposer.updateNotification(
            notificationId,
            activeNotification,
            builder,
            title,
            body,
            createPerson(
                conversationReplyNotification.agentName,
                conversationReplyNotification.agentPhotoUrl
            ),
            pendingIntent
        )
        // When the merge fails, a full notification is posted under the same id instead.
        if (!hasUpdated) {
            postConversationReply(notificationId, conversationReplyNotification)
        }
    }

    private fun createBuilder(conversationId: String): NotificationCompat.Builder {
        return notificationComposer.createBuilder(
            ConversationActivity.newIntent(context, conversationId),
            stringResolver.notificationChannelId()
        )
    }

    private fun parseId(conversationId: String): Int {
        // Example: "42" becomes notification id 42. A conversation id that is not a decimal Int
        // throws NumberFormatException, which surfaces from cancelConversation and
        // showConversationReply.
        return conversationId.toInt()
    }

    /**
     * notificationId is used as given for the lookup and the update. conversationId is used only
     * to build the content intent and the reply intent.
     */
    fun showConversationMessage(notificationId: Int, conversationId: String, message: String) {
        val activeNotification =
            androidNotifications.findActiveNotification(notificationId)
                ?: return //Can't add a message without an existing notification

        // The title is left at its default value
        notificationComposer
            .updateNotification(
                notificationId,
                activeNotification,
                createBuilder(conversationId),
                message = message,
                person = notificationComposer.createDefaultPerson(),
                replyIntent = createReplyIntent(notificationId, conversationId)
            )
    }

    fun cancelConversation(conversationId: String) {
        // Parsed the same way as in showConversationReply, so the cancel targets the id that was
        // posted.
        notificationComposer.cancelNotification(parseId(conversationId))
    }

    fun showConversationReply(
        conversationReplyNotification: BeaconConversationReplyNotification
    ) {
        val conversationId = conversationReplyNotification.conversationId
        // Parsed before any lookup, so an id that is not numeric throws before any notification is
        // touched.
        val id = parseId(conversationId)
        val statusBarNotification = androidNotifications.findActiveNotification(id)
        if (statusBarNotification == null) {
            postConversationReply(id, conversationReplyNotification)
        } else {
            updateConversationReply(
                statusBarNotification,
                id,
                conversationReplyNotification
            )
        }
    }

    companion object
}
