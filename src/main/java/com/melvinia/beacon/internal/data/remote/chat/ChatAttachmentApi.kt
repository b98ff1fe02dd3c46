package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri

/** A file of a chat event; localUri is the picked file, kept on this device only. */
data class ChatAttachmentApi(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnailUrl: ThumbnailUrl?,
    @Transient val localUri: Uri? = null,
    val attachmentStatus: ChatAttachmentStatus? = null
)

/**
 * Defaults when the API leaves the address out, so it is never null.
 */
data class ThumbnailUrl(val large: String = "")

/** What this device is doing with an attachment. */
enum class ChatAttachmentStatus { Downloading }
