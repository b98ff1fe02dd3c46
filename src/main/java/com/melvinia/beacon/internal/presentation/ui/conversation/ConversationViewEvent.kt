/*
 * One-time events that the conversation's reducer sends to its screen. They cover the threads
 * preview showing or hiding, a link that found no article or one that did, and the start, result
 * or failure of an attachment download.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import app.state.ViewEvent
import java.io.File

/** What the conversation's reducer tells its screen once. */
sealed class ConversationViewEvent : ViewEvent {
    object ThreadsPreviewShown : ConversationViewEvent()
    object ThreadsPreviewHidden : ConversationViewEvent()
    object LinkUnresolved : ConversationViewEvent()
    data class DownloadingAttachment(val filename: String) : ConversationViewEvent()
    data class AttachmentDownloaded(val file: File) : ConversationViewEvent()
    data class AttachmentDownloadFailed(val filename: String) : ConversationViewEvent()
    data class OpenArticle(val articleId: String) : ConversationViewEvent()
}
