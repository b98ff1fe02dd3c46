package chat.event

import android.net.Uri
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import java.io.Serializable

/** A row of the chat's transcript. */
sealed class ChatEvent

data class ChatMessageEvent(
    val id: String,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val message: String,
    val createdAt: String,
    val isPrevEventFromSameAuthor: Boolean,
    val isNextEventFromSameAuthor: Boolean,
    val isPrevEventLineItem: Boolean,
    val author: ChatAuthor,
    val isUpdatingATypingEvent: Boolean
) : ChatEvent()

data class ChatAttachmentEvent(
    val id: String,
    val eventId: String,
    val status: ChatEventStatus,
    val author: ChatAuthor,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnailUrl: String?,
    val showBorderedImage: Boolean = false,
    val showAuthorGroupedMedia: Boolean,
    val localUri: Uri?,
    val attachmentStatus: ChatAttachmentStatus? = null,
    val isCapi: Boolean
) : ChatEvent()

data class ChatLinkEvent(
    val id: String,
    val status: ChatEventStatus,
    val author: ChatAuthor,
    val url: String,
    val type: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val mime: String,
    val html: String
) : ChatEvent()

/** The author of a chat row. */
data class ChatAuthor(
    val id: Long?,
    val type: AuthorType,
    val name: String?,
    val initials: String?,
    val avatarUrl: String?
) : Serializable
