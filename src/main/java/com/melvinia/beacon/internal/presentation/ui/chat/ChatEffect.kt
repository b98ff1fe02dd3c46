/*
 * One-time results that the chat's reducer sends to the chat screen's reactTo. They cover upload
 * and download outcomes, a sent message, errors, the end-chat confirmation, the rating's close and
 * a request to start a new chat.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import java.io.File

internal sealed class ChatEffect {
    object UploadStarted : ChatEffect()
    object UploadDone : ChatEffect()
    data class UploadFailed(val exception: AttachmentUploadException) : ChatEffect()
    object StartChat : ChatEffect()
    object Sent : ChatEffect()
    object NoAgents : ChatEffect()
    object Closed : ChatEffect()
    object Closing : ChatEffect()
    data class DownloadSuccess(val file: File) : ChatEffect()
    object DownloadFailed : ChatEffect()
    object AttachmentLimit : ChatEffect()
    object AttachmentOk : ChatEffect()
}
