/*
 * The inputs that the chat screen and its chat updates hand to the chat's reducer through the view
 * model's interpret. They cover user steps such as sending, uploading, retrying and ending, and
 * also the chat's own state and event updates. Each screen callback maps to one of these, and the
 * reducer answers with a new ChatViewState or a one-time ChatEffect.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import app.chat.ChatEndInfo
import chat.event.ChatAttachmentEvent
import com.melvinia.beacon.internal.data.local.db.ChatEventDao

internal sealed class ChatAction {
    data class StartRequest(val isNew: Boolean) : ChatAction()
    data class StateUpdate(val value: ChatEndInfo.ChatViewState) : ChatAction()
    data class Events(val list: List<ChatEventDao.EventFull>) : ChatAction()
    data class SendMessage(val message: String) : ChatAction()
    data class RequestEndChat(val isUserAction: Boolean) : ChatAction()
    data class ValidateEmail(val email: String) : ChatAction()
    data class Upload(val uri: Uri) : ChatAction()
    data class DownloadAttachment(val attachment: ChatAttachmentEvent) : ChatAction()
    data class RetryAttachment(val id: String) : ChatAction()
    data class Retry(val id: String) : ChatAction()
    object CheckLimit : ChatAction()
    object StartTyping : ChatAction()
    object StopTyping : ChatAction()
    object EndChat : ChatAction()
    object Close : ChatAction()
    object Finish : ChatAction()
}
