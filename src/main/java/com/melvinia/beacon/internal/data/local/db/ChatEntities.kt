package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import org.threeten.bp.OffsetDateTime

/** An event of the chat, as the chat keeps it. */
data class ChatEventDB(
    val id: String,
    val body: String?,
    val createdAt: OffsetDateTime,
    val status: ChatEventStatus,
    val type: ChatEventType,
    val authorId: Long?
) {
    /** Set on the event that took the place of a typing event. */
    var isUpdatingATypingEvent: Boolean = false
}

/**
 * One row per file id; eventId ties it to its event, and status and localUri may be null.
 */
data class AttachmentDB(
    val id: String,
    val eventId: String,
    val name: String?,
    val url: String?,
    val size: Long?,
    val mime: String?,
    val thumbnailUrl: String?,
    val status: ChatAttachmentStatus?,
    val localUri: Uri?
)

data class UnfurledMediaDB(
    val eventId: String,
    val url: String,
    val type: String?,
    val title: String?,
    val description: String?,
    val thumbnailUrl: String?,
    val mime: String?,
    val html: String?
) {
    /**
     * Joins both parts of the table's primary key, e.g. event e1 and url u give "e1 u".
     */
    fun id(): String = "$eventId $url"
}

/** The current chat: its customer, its agent and its realtime key and cluster. */
data class ChatEnvelopeDB(
    val id: String,
    val customerId: Long,
    val agentId: Long?,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime?,
    val endedAt: OffsetDateTime?,
    val pusherCluster: String,
    val pusherKey: String
)

/**
 * The system author. getEvents gives events without a stored author the same id 1 and type.
 */
object DefaultUsers {
    val SYSTEM_AUTHOR_API = UserApi(id = 1, type = AuthorType.system, displayName = null, initials = null, photo = null)
}
