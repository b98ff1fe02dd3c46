/*
 * Wraps NotificationManager to post, cancel and look up notifications, and provides PendingIntent
 * flag sets chosen by platform version. showNotification checks whether notifications are allowed
 * before it creates the channels and posts.
 */
package app.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import com.melvinia.common.utils.AndroidVersion

class NotificationHelper(
    private val notificationManager: NotificationManager,
    private val notificationChannelsCreator: NotificationChannelsCreator,
) {
    /**
     * On M or lower this is always true; newer versions ask the manager whether the user allowed
     * notifications.
     */
    private val canNotify: Boolean
        get() = AndroidVersion.M.orLower() || notificationManager.areNotificationsEnabled()

    /**
     * One-shot flags, with FLAG_IMMUTABLE added on M and newer.
     */
    val pendingIntentFlags =
        if (AndroidVersion.M.orGreater()) {
            PendingIntent.FLAG_ONE_SHOT or
                PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_ONE_SHOT
        }

    fun getPendingIntentFlagsCompat() =
        if (AndroidVersion.M.orGreater()) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

    /**
     * FLAG_MUTABLE is added only from S (API 31); older versions get FLAG_UPDATE_CURRENT alone.
     */
    val pendingIntentFlagsS31 =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

    fun cancelNotification(notificationId: Int) {
        notificationManager.cancel(notificationId)
    }

    fun showNotification(
        notificationId: Int,
        notification: Notification,
    ) {
        // When notifications are disabled, the call does nothing, and no channels are created.
        if (canNotify) {
            notificationChannelsCreator.createChannels()
            notificationManager.notify(notificationId, notification)
        }
    }

    fun findActiveNotification(notificationId: Int): Notification? {
        // Before M this returns null without searching; otherwise it returns the first active
        // notification with the matching id.
        if (!AndroidVersion.M.orGreater()) return null
        return notificationManager.activeNotifications
            .firstOrNull { statusBarNotification ->
                statusBarNotification.id == notificationId
            }?.notification
    }
}
