package composer

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import androidx.core.text.HtmlCompat
import app.notifications.NotificationHelper
import app.ui.BeaconColors
import app.ui.LocalizedStrings
import com.bumptech.glide.Glide

/**
 * The base of the library's notifications: a message from a person in the messaging style, with
 * the actions that a subclass adds, tapped to open the intent it is built with.
 */
abstract class NotificationComposer(
    protected val context: Context,
    protected val beaconColors: BeaconColors,
    protected val stringResolver: LocalizedStrings,
    protected val androidNotifications: NotificationHelper
) {
    /** The user, to whom the messaging style's messages are written. */
    protected val userPerson: Person
        get() = createDefaultPerson()

    /**
     * Merges the message into the active notification; false when it cannot be merged.
     */
    protected abstract fun appendMessageNotification(
        id: Int,
        activeNotification: Notification,
        notificationBuilder: NotificationCompat.Builder,
        title: String?,
        message: String,
        sender: Person,
        intent: Intent?
    ): Boolean

    /**
     * Called by postNotification only when a reply intent is given.
     */
    protected abstract fun addReplyAction(messageReplyIntent: Intent, builder: NotificationCompat.Builder)

    /**
     * Added to every notification that postNotification posts, for its id.
     */
    protected abstract fun addMarkAsReadAction(notificationId: Int, builder: NotificationCompat.Builder)

    /** Texts from the API may hold HTML; the notification shows them as text. */
    protected fun formatMessage(message: String): CharSequence =
        HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT)

    /**
     * A null title stays null instead of being formatted.
     */
    protected fun formatTitle(title: String?): CharSequence? = title?.let(::formatMessage)

    /** Each notification opens its own intent: the request code keeps earlier ones from being reused. */
    fun createBuilder(intent: Intent, channelId: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setColor(beaconColors.getColor())
            .setContentIntent(
                PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), intent, androidNotifications.pendingIntentFlags)
            )

    /** The person with the photo at [photoUrl], if it loads (this blocks, as a push service's thread may). */
    fun createPerson(context: Context, name: String, photoUrl: String?): Person = Person.Builder()
        .setName(name)
        .setIcon(photoUrl?.let { url ->
            runCatching { IconCompat.createWithBitmap(Glide.with(context).asBitmap().load(url).submit().get()) }.getOrNull()
        })
        .build()

    /**
     * Named by the localized default user name, with no icon.
     */
    fun createDefaultPerson(): Person =
        Person.Builder().setName(stringResolver.conversationNotificationDefaultUsersName()).build()

    fun cancelNotification(id: Int) = androidNotifications.cancelNotification(id)

    /** Posts a new notification: with a person, as the first message of a messaging style. */
    fun postNotification(
        id: Int,
        builder: NotificationCompat.Builder,
        title: String,
        body: String,
        person: Person? = null,
        replyIntent: Intent? = null
    ) {
        // Set in every case, so the notification has a title and text even without a messaging
        // style.
        builder.setContentTitle(formatTitle(title)).setContentText(formatMessage(body))
        // Without a person there is no messaging style, only the plain title and text.
        person?.let {
            // The user heads the style; the sender's message is stamped with the current time.
            builder.setStyle(
                NotificationCompat.MessagingStyle(userPerson)
                    .setConversationTitle(formatTitle(title))
                    .addMessage(formatMessage(body), System.currentTimeMillis(), it)
            )
        }
        // A reply action is added only when there is an intent to send the reply to.
        replyIntent?.let { addReplyAction(it, builder) }
        // Runs after the style and reply are set, just before the notification is built.
        addMarkAsReadAction(id, builder)
        androidNotifications.showNotification(id, builder.build())
    }

    /** Adds a message to the active notification; false when it cannot be added to. */
    fun updateNotification(
        id: Int,
        activeNotification: Notification,
        builder: NotificationCompat.Builder,
        title: String? = null,
        message: String,
        person: Person,
        replyIntent: Intent?
    ): Boolean = appendMessageNotification(id, activeNotification, builder, title, message, person, replyIntent)
}
