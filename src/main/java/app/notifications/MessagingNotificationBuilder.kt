/*
 * Extends a messaging-style notification that is already shown with one more message and shows it
 * again under the same id. appendMessageNotification copies the style out of the active
 * notification through copyStyle and copyMessages. It then applies the title, adds the new message
 * with the current time, attaches the reply and mark-as-read actions and shows the built
 * notification through NotificationHelper. It returns false before touching the builder when the
 * active notification has no messaging style. Both actions are broadcasts whose request code is
 * the notification id, so each notification's actions stay separate.
 */
package app.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import app.ui.BeaconColors
import app.ui.LocalizedStrings
import com.melvinia.beacon.internal.presentation.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.ui.R
import composer.NotificationComposer

/**
 * This class is responsible for building [android.app.Notification] of the Messaging Style.
 *
 * Messaging Style allows a Notification to have multiple messages appended.
 */
internal class MessagingNotificationBuilder(
    context: Context,
    beaconColors: BeaconColors,
    stringResolver: LocalizedStrings,
    androidNotifications: NotificationHelper
) : NotificationComposer(context, beaconColors, stringResolver, androidNotifications) {

    override fun appendMessageNotification(
        id: Int,
        activeNotification: Notification,
        notificationBuilder: NotificationCompat.Builder,
        title: String?,
        message: String,
        sender: Person,
        intent: Intent?
    ): Boolean {
        val formattedMessage = formatMessage(message)
        val formattedTitle = formatTitle(title)

        // On this early return the builder has not been changed yet, because no action, style or
        // title has been set.
        val messagingStyle = copyStyle(activeNotification) ?: return false

        // A null formatted title keeps the conversationTitle copied from the old style.
        formattedTitle?.let {
            messagingStyle.conversationTitle = it
        }
        // The new message is stamped with the current time, not with any time carried by the
        // incoming message.
        messagingStyle.addMessage(formattedMessage, System.currentTimeMillis(), sender)

        // The reply action is added only when an intent is given; mark-as-read is added on every
        // successful append.
        intent?.let { addReplyAction(it, notificationBuilder) }
        addMarkAsReadAction(id, notificationBuilder)

        formattedTitle?.let { notificationBuilder.setContentTitle(it) }

        notificationBuilder.setStyle(messagingStyle)
        // The notification is shown again under the same id, so only the first post alerts and
        // later appends update it silently.
        notificationBuilder.setOnlyAlertOnce(true)

        androidNotifications.showNotification(id, notificationBuilder.build())
        return true
    }

    /**
     * Copies the messaging style of the given notification, or returns null if it has none.
     */
    private fun copyStyle(notification: Notification): NotificationCompat.MessagingStyle? {
        val extractedStyle = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(notification) ?: return null

        // The copy is built around userPerson, not the user of the extracted style; only the title
        // and the messages are carried over.
        val copiedStyle = NotificationCompat.MessagingStyle(userPerson)
        copiedStyle.conversationTitle = extractedStyle.conversationTitle

        // The extracted style's own list is passed in, so the removal in copyMessages changes that
        // list, which is dropped after the copy.
        extractedStyle.messages.apply {
            copyMessages(this, copiedStyle)
        }
        return copiedStyle
    }

    private fun copyMessages(
        messages: MutableList<NotificationCompat.MessagingStyle.Message>?,
        style: NotificationCompat.MessagingStyle
    ) {
        // With no old messages the copy keeps only the title, and the new message becomes the
        // first one.
        if (messages.isNullOrEmpty()) {
            return
        }
        // Drop the oldest message once five are shown
        if (messages.size >= 5) {
            // Only one message is removed per call: 5 old messages become 4, plus the new one
            // gives 5; 7 old ones would still leave 6.
            messages.removeAt(0)
        }
        // Only text, timestamp and person are copied into each new Message.
        messages.forEach { message ->
            val copiedMessage = NotificationCompat.MessagingStyle.Message(
                message.text,
                message.timestamp,
                message.person
            )
            style.addMessage(copiedMessage)
        }
    }

    override fun addReplyAction(
        messageReplyIntent: Intent,
        builder: NotificationCompat.Builder
    ) {
        val replyLabel = stringResolver.replyActionLabel()
        // The reply text is stored under this key, so whatever reads the reply must use the same
        // key.
        val remoteInput = RemoteInput.Builder("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")
            .setLabel(replyLabel)
            .build()

        // The notification id is the request code, as extras do not tell PendingIntents apart: each
        // notification's reply keeps its own conversation.
        val replyActionPendingIntent = PendingIntent.getBroadcast(
            context,
            messageReplyIntent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0),
            messageReplyIntent,
            androidNotifications.pendingIntentFlagsS31
        )

        // A reply intent without EXTRA_NOTIFICATION_ID gets request code 0 above, which it shares
        // with every other such intent.
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.hs_beacon_notif_action_reply,
            replyLabel,
            replyActionPendingIntent
        )
            .addRemoteInput(remoteInput)
            .build()

        builder.addAction(replyAction)
    }

    override fun addMarkAsReadAction(
        notificationId: Int,
        builder: NotificationCompat.Builder
    ) {
        // The notification id travels as an extra so MarkAsReadReceiver knows which notification
        // to handle; it is also the request code below.
        val intent = Intent(context, MarkAsReadReceiver::class.java).apply {
            putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
        }
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            intent,
            androidNotifications.getPendingIntentFlagsCompat()
        )

        val action = NotificationCompat.Action.Builder(
            android.R.drawable.ic_notification_clear_all,
            stringResolver.markAsReadActionLabel(),
            pendingIntent
        )
        // The semantic action lets system surfaces treat this button as mark-as-read and not as a
        // plain custom action.
        action.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
        builder.addAction(action.build())
    }
}
