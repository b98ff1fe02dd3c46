/*
 * Registers the two notification channels with default importance, skipping any channel whose id
 * the manager already holds. Because of that check, createChannels can run before every
 * notification without creating a channel a second time.
 */
package app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import app.ui.LocalizedStrings

class NotificationChannelsCreatorImpl(
    private val notificationManager: NotificationManager,
    private val stringResolver: LocalizedStrings,
) : NotificationChannelsCreator {
    private fun createChannelIfMissing(
        notificationChannelId: String,
        notificationChannelName: String,
    ) {
        // Searches the existing channels by id; the null-safe id check tolerates null entries in
        // the list.
        val notificationChannel =
            notificationManager
                .notificationChannels
                .find { notificationChannel ->
                    notificationChannel?.id == notificationChannelId
                }
        // Only missing ids are created, so an existing channel keeps its current name and
        // importance.
        if (notificationChannel == null) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    notificationChannelId,
                    notificationChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
    }

    override fun createChannels() {
        // The chat channel is named with its channel id, unlike the second channel, which uses
        // its name resolver.
        createChannelIfMissing(stringResolver.chatNotificationChannelId(), stringResolver.chatNotificationChannelId())
        createChannelIfMissing(stringResolver.notificationChannelId(), stringResolver.notificationChannelName())
    }
}
