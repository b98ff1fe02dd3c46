/*
 * Receives the notification's reply broadcast and reads the typed text from its remote input. On
 * the injected app-wide scope, it sends the text and then adds it to the notification. goAsync
 * holds the broadcast open until both steps are done.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.chat.sync.SendChatMessageUseCase
import app.di.KoinScope
import app.ui.getRemoteInputText
import beacon.notification.ChatNotifier
import com.melvinia.common.coroutines.AppCoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * The reply action of a chat's notification: sends the typed text into the chat, then shows it in
 * the notification.
 */
class ChatNotificationReplyReceiver : BroadcastReceiver(), KoinScope {
    private val sendMessage: SendChatMessageUseCase by inject()
    private val notifier: ChatNotifier by inject()
    private val scope: AppCoroutineScope by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // The remote input is asserted present; a broadcast without it throws here.
        val text = intent.getRemoteInputText("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")!!.toString()
        // The key is the same as Notification.EXTRA_NOTIFICATION_ID; an id of 0 is used when the
        // extra is absent.
        val notificationId = intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0)
        // goAsync keeps the receiver alive past onReceive's return, so finish must be called once
        // the work is done.
        val pending = goAsync()
        scope.launch {
            sendMessage(text)
            // The text is shown once sendMessage returns, without checking whether the send
            // succeeded.
            notifier.showChatMessage(notificationId, text)
            pending.finish()
        }
    }
}
