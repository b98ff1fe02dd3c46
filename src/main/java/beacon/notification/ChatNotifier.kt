/*
 * Posts, updates and cancels chat notifications through NotificationComposer and
 * NotificationHelper. Most entry points turn the chat id into a notification id with hashToId, so
 * replies, inactivity, ended and cancel calls for the same chat all act on one notification id.
 * showChatReply posts a new notification or merges into the active one, and falls back to a fresh
 * post when the composer reports the update failed. showChatMessage and showChatEnded return early
 * when no notification is active, and showChatMessage takes a notification id from its caller
 * instead of hashing a chat id.
 */
package beacon.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.push.receiver.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import composer.NotificationComposer
import kotlin.math.absoluteValue
import app.notifications.ChatNotification.ChatEndedNotification
import app.notifications.ChatNotification.ChatInactivityNotification
import app.notifications.ChatNotification.ChatReplyNotification
import app.notifications.NotificationHelper
import app.ui.LocalizedStrings

/**
 * Contains the core features of showing chat notifications.
 */
internal class ChatNotifier(
    private val context: Context,
    private val beaconDatastore: BeaconDatastore,
    private val notificationComposer: NotificationComposer,
    private val stringResolver: LocalizedStrings,
    private val androidNotifications: NotificationHelper
) {

    /**
     * Explicit intent to ChatNotificationReplyReceiver with the chat reply action and the
     * notification id as an extra. It is handed to the composer as the reply intent on every chat
     * notification path except ended and inactivity.
     */
    private fun createReplyIntent(notificationId: Int): Intent {
        return Intent(context, ChatNotificationReplyReceiver::class.java).apply {
            action = "com.melvinia.beacon.ui.ACTION_CHAT_REPLY"
            putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
        }
    }

    /**
     * Each builder opens ChatActivity by default and uses the chat channel id from
     * LocalizedStrings. showChatEnded replaces this content intent.
     */
    private fun createBuilder(): NotificationCompat.Builder {
        val defaultIntent = ChatActivity.newIntent(context)
        return notificationComposer.createBuilder(
            defaultIntent,
            stringResolver.chatNotificationChannelId()
        )
    }

    /**
     * A null or empty agent name falls back to the localized default agent name. The photo is
     * passed on as given, which may be null.
     */
    private fun createPerson(name: String?, photo: String?): Person {
        return notificationComposer.createPerson(
            context,
            name.takeUnless { it.isNullOrEmpty() } ?: stringResolver.defaultAgentName(),
            photo
        )
    }

    private fun postChatReply(id: Int, chatReplyNotification: ChatReplyNotification) {
        val person = createPerson(
            chatReplyNotification.agentName,
            chatReplyNotification.agentPhotoUrl
        )
        val builder = createBuilder()
        // A null title falls back to the localized default title for an agent reply.
        notificationComposer.postNotification(
            id,
            builder,
            chatReplyNotification.title ?: stringResolver.agentRepliedDefaultTitle(),
            chatReplyNotification.body,
            person,
            createReplyIntent(id)
        )
    }

    private fun updateChatReply(
        existingNotification: Notification,
        id: Int,
        chatReplyNotification: ChatReplyNotification
    ) {
        val builder = createBuilder()
        val messageText = chatReplyNotification.body
        val person = createPerson(
            chatReplyNotification.agentName,
            chatReplyNotification.agentPhotoUrl
        )
        // The title is left at its default value
        val hasUpdated = notificationComposer.updateNotification(
            id,
            existingNotification,
            builder,
            message = messageText,
            person = person,
            replyIntent = createReplyIntent(id)
        )
        // When the composer cannot merge into the active notification, a complete notification is
        // posted under the same id instead.
        if (!hasUpdated) {
            postChatReply(id, chatReplyNotification)
        }
    }

    private fun hashToId(chatId: String): Int {
        // hashCode can be negative, so absoluteValue folds it to a non-negative value, for example
        // -5 becomes 5. The one exception is Int.MIN_VALUE, whose absolute value is itself.
        return chatId.hashCode().absoluteValue
    }

    /**
     * The id is used as given and is not hashed, so callers must pass the id the chat notification
     * was posted with.
     */
    fun showChatMessage(id: Int, message: String) {
        val existingNotification =
            androidNotifications.findActiveNotification(id)
                ?: return //Can't add a message without an existing notification
        val builder = createBuilder()
        // Uses the composer's default person instead of an agent person built by createPerson.
        val person = notificationComposer.createDefaultPerson()

        notificationComposer
            .updateNotification(
                id,
                existingNotification,
                builder,
                message = message,
                person = person,
                replyIntent = createReplyIntent(id)
            )
    }

    fun showChatEnded(chatEndedNotification: ChatEndedNotification) {
        val notificationId = hashToId(chatEndedNotification.chatId)
        // Only the presence of an active notification is checked here. The notification itself is
        // not reused.
        androidNotifications.findActiveNotification(notificationId)
            ?: return //Nothing to update without an existing notification

        // When previous messages are enabled, tapping reopens ChatActivity with the true flag.
        // Otherwise it opens HomeActivity with the stored signature.
        val previousMessages = beaconDatastore.enablePreviousMessages
        val intent = if (previousMessages) {
            ChatActivity.newIntent(context, true)
        } else HomeActivity.newIntent(
            context,
            beaconDatastore.signature
        )
        // The request code is fixed at 0, and the flags come from NotificationHelper's
        // compatibility helper.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            androidNotifications.getPendingIntentFlagsCompat()
        )

        // This content intent overrides the default ChatActivity intent from createBuilder.
        // setOnlyAlertOnce keeps an update to an already-shown notification from alerting again.
        val builder = createBuilder().apply {
            setContentTitle(stringResolver.chatEndedTitle())
            setContentText(chatEndedNotification.body)
            setContentIntent(pendingIntent)
            setOnlyAlertOnce(true)
        }

        val notification = builder.build()

        // Shown directly through NotificationHelper rather than the composer, under the same
        // hashed id that the active notification was found with.
        androidNotifications.showNotification(
            notificationId,
            notification
        )
    }

    /**
     * Posts without checking for an active notification and without a person or reply intent,
     * under the chat's hashed id.
     */
    fun showInactivity(inactivityNotification: ChatInactivityNotification) {
        val builder = createBuilder()
        val title = stringResolver.inactivityNotificationTitle()
        notificationComposer.postNotification(
            hashToId(inactivityNotification.chatId),
            builder,
            title,
            inactivityNotification.body
        )
    }

    /**
     * The hashed id is looked up first, so a chat's first reply posts a new notification and later
     * replies update it.
     */
    fun showChatReply(chatReplyNotification: ChatReplyNotification) {
        val id = hashToId(chatReplyNotification.chatId)
        val notification =
            androidNotifications.findActiveNotification(id)
        if (notification == null) {
            postChatReply(id, chatReplyNotification)
        } else {
            updateChatReply(
                notification,
                id,
                chatReplyNotification
            )
        }
    }

    fun cancelChat(chatId: String) {
        // Cancels by hashed id, so the chat id must be the same string that was used when posting.
        notificationComposer.cancelNotification(hashToId(chatId))
    }

    companion object
}
