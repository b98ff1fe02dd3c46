package chat.event

import android.net.Uri
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.isImage
import java.io.Serializable

/** A row of the chat's transcript. */
sealed class ChatEvent {
    abstract val id: String
    abstract val type: ChatEventType
    abstract val status: ChatEventStatus
    abstract val author: ChatAuthor

    /** Kept on this device only, or not yet taken by the server. */
    fun isTemporary() = status == ChatEventStatus.LOCAL_ONLY || status == ChatEventStatus.TO_UPLOAD || status == ChatEventStatus.SUBJECT

    /**
     * FAILED is neither temporary nor confirmed.
     */
    fun isServerConfirmed() = status == ChatEventStatus.SENT || status == ChatEventStatus.RECEIVED

    /**
     * Data class equality over every constructor field, status and grouping flags included.
     */
    fun hasSameContent(other: ChatEvent) = this == other

    /**
     * Only the author type is checked; the author id plays no part.
     */
    fun isAgent() = author.type == AuthorType.agent
}

data class ChatMessageEvent(
    override val id: String,
    override val type: ChatEventType,
    override val status: ChatEventStatus,
    val message: String,
    val createdAt: String,
    val isPrevEventFromSameAuthor: Boolean,
    val isNextEventFromSameAuthor: Boolean,
    val isPrevEventLineItem: Boolean,
    override val author: ChatAuthor,
    val isUpdatingATypingEvent: Boolean
) : ChatEvent() {
    /**
     * The same value as isSameAuthorAsPrevious, as a property.
     */
    val isGroupedWithPrevious: Boolean
        get() = isPrevEventFromSameAuthor

    fun isSameAuthorAsPrevious() = isPrevEventFromSameAuthor

    fun isLastOfGroup() = !isNextEventFromSameAuthor
}

data class ChatAttachmentEvent(
    override val id: String,
    val eventId: String,
    override val status: ChatEventStatus,
    override val author: ChatAuthor,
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
) : ChatEvent() {
    /**
     * The type is not a constructor field, so it plays no part in equality or copy.
     */
    override val type: ChatEventType
        get() = ChatEventType.attachment

    val isImage: Boolean
        get() = mime.isImage()

    /** A file that follows its author's text or files, so the author is not shown again. */
    val isGroupedWithPrevious: Boolean
        get() = showAuthorGroupedMedia

    val imageUrl: String
        get() = url

    val imageDescription: String
        get() = name

    val contentDescription: String
        get() = name

    /**
     * Only GIF counts as animated, and the MIME type must match exactly, case included.
     */
    val isAnimated: Boolean
        get() = mime == "image/gif"

    val fromAgent: Boolean
        get() = isAgent()

    /** The picture is on this device already. */
    fun isLoaded() = localUri != null
}

data class ChatLinkEvent(
    override val id: String,
    override val status: ChatEventStatus,
    override val author: ChatAuthor,
    val url: String,
    val mediaType: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val mime: String,
    val html: String
) : ChatEvent() {
    override val type: ChatEventType
        get() = ChatEventType.unfurledMedia

    /** A link preview comes after the text of its own message, so it never starts a group. */
    val isFirstInGroup: Boolean
        get() = false

    /** Nothing of the same message follows a link preview. */
    fun isLastOfGroup() = true
}

/** The author of a chat row. */
data class ChatAuthor(
    val id: Long?,
    val type: AuthorType,
    val name: String?,
    val initials: String?,
    val avatarUrl: String?
) : Serializable {
    val isCustomer: Boolean
        get() = type == AuthorType.customer

    /** The help bot has no picture: its name goes above its messages. */
    fun showName() = type == AuthorType.system
}
