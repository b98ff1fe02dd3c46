/*
 * Handles the reply action of a conversation notification. It reads the typed text, the
 * conversation id and the notification id from the intent. On the app scope, it sends the text as
 * a reply with no attachments. The notification is updated only when the reply comes back as Sent,
 * and goAsync keeps the broadcast open until then.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.conversation.SendReplyUseCase
import app.di.KoinScope
import app.ui.getRemoteInputText
import beacon.notification.ConversationNotifier
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyState
import com.melvinia.common.coroutines.AppCoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * The reply action of a conversation's notification: sends the typed text as a reply to that
 * conversation, then shows it in the notification.
 */
class ConversationNotificationReplyReceiver : BroadcastReceiver(), KoinScope {
    private val sendReply: SendReplyUseCase by inject()
    private val notifier: ConversationNotifier by inject()
    private val scope: AppCoroutineScope by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // The remote input text is asserted present, and a missing one throws here.
        val text = intent.getRemoteInputText("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")!!.toString()
        // The conversation id extra is required and asserted non-null.
        val conversationId = intent.getStringExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID")!!
        // An id of 0 is used when the extra is absent.
        val notificationId = intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        // finish is called inside the coroutine, after the send, so the broadcast stays alive for
        // the network call.
        val pending = goAsync()
        scope.launch {
            // Any state other than ReplyState.Sent leaves the notification as it was. The empty
            // list means no attachments.
            if (sendReply.sendReply(conversationId, text, emptyList()) == ReplyState.Sent) {
                notifier.showConversationMessage(notificationId, conversationId, text)
            }
            // finish runs after both a sent and a failed reply.
            pending.finish()
        }
    }
}
