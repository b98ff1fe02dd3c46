package com.melvinia.beacon.internal.presentation.push.receiver

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.di.KoinScope
import app.notifications.NotificationHelper
import org.koin.core.component.inject

/** The mark-as-read action of a notification: clears the notification whose id it carries. */
class MarkAsReadReceiver : BroadcastReceiver(), KoinScope {
    private val notifications: NotificationHelper by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the notification id falls back to 0, so the notification with id 0 is
        // the one cancelled.
        notifications.cancelNotification(intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0))
    }
}
