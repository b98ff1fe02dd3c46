/*
 * Converts chat data between remote API shapes, local database rows and UI event items. Envelopes,
 * events, attachments, unfurled media and users are copied field by field between the remote and
 * local forms. toEventItems turns one stored event, with its attachments and unfurled media, into
 * a list of UI items, and uses the neighbouring events to set the grouping flags. Attachments
 * become items only for received, sent or failed events. Unfurled media becomes either an image
 * item or a link preview, depending on mime and description. The class keeps no state, so its
 * methods can be called in any order.
 */
package chat.mapping

import com.melvinia.beacon.internal.data.extensions.formatToApi
import com.melvinia.beacon.internal.data.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.extensions.isImage
import app.user.UserIdMapper
import chat.event.ChatAuthor
import chat.event.ChatAttachmentEvent
import chat.event.ChatEvent
import chat.event.ChatLinkEvent
import chat.event.ChatMessageEvent

internal class ChatMapper {

    /**
     * The pusher list is read by position: index 0 is the key and index 1 is the cluster. Fewer
     * than two entries makes the indexing throw. endedAt is always left null here.
     */
    fun toEnvelopeDB(chatEnvelopeApi: ChatEnvelopeApi): ChatEnvelopeDB {
        return with(chatEnvelopeApi) {
            ChatEnvelopeDB(
                id = id,
                customerId = UserIdMapper.toChatId(customer),
                agentId = agent?.id,
                createdAt = createdAt.parseToOffsetDateTime(),
                updatedAt = updatedAt?.parseToOffsetDateTime(),
                endedAt = null,
                pusherCluster = pusher[1],
                pusherKey = pusher[0]
            )
        }
    }

    /**
     * The status comes from the caller rather than from the API event. authorId stays null when
     * the event has no author.
     */
    fun toEventDB(event: ChatEventApi, status: ChatEventStatus): ChatEventDB {
        return ChatEventDB(
            id = event.id,
            body = event.body,
            createdAt = event.createdAt.parseToOffsetDateTime(),
            status = status,
            type = event.type,
            authorId = event.author?.let { UserIdMapper.toChatId(it) }
        )
    }

    fun toAttachmentDB(eventId: String, attachmentApi: ChatAttachmentApi): AttachmentDB {
        return AttachmentDB(
            id = attachmentApi.id,
            eventId = eventId,
            name = attachmentApi.name,
            url = attachmentApi.url,
            size = attachmentApi.size,
            mime = attachmentApi.mime,
            thumbnailUrl = attachmentApi.thumbnailUrl?.large, // we always use the large thumbnail
            status = attachmentApi.attachmentStatus,
            localUri = attachmentApi.localUri
        )
    }

    fun toUnfurledMediaDB(eventId: String, unfurledMediaApi: UnfurledMediaApi): UnfurledMediaDB {
        return with(unfurledMediaApi) {
            UnfurledMediaDB(
                eventId = eventId,
                url = url,
                type = type,
                title = title,
                description = description,
                thumbnailUrl = thumbnailUrl,
                mime = mime,
                html = html
            )
        }
    }

    /**
     * The row id is the chat id from UserIdMapper.toChatId, not a raw field of the API user.
     */
    fun toUserDB(author: UserApi): UserDB {
        return with(author) {
            UserDB(
                id = UserIdMapper.toChatId(this),
                type = type,
                displayName = displayName,
                initials = initials,
                photo = photo
            )
        }
    }

    /**
     * Produces at most one message item, then one item per delivered attachment, then one item per
     * renderable unfurled media entry, in that order.
     */
    fun toEventItems(prevEvent: EventFull?, nextEvent: EventFull?, eventFull: EventFull): List<ChatEvent> {
        val events = mutableListOf<ChatEvent>()
        // A missing neighbour compares unequal to the non-null author, so the first and last
        // events get false. For three consecutive events from one author, the middle one gets true
        // for both flags.
        val isNextEventFromSameAuthor = nextEvent?.author == eventFull.author
        val isPrevEventFromSameAuthor = prevEvent?.author == eventFull.author
        val isPrevEventLineItem = prevEvent?.event?.type == ChatEventType.lineItem
        val authorUi = toAuthorUi(eventFull.author)
        val eventUi = eventFull.event
        val hasBody = eventUi.hasBody()

        val chatAttachmentEvents =
            toAttachmentItems(eventFull, eventUi.status, authorUi, hasBody, isPrevEventFromSameAuthor, isNextEventFromSameAuthor)

        val unfurledEventList =
            toUnfurledMediaItems(eventFull, eventUi.status, authorUi)

        // Typing events produce a message item even with an empty body; a null body is passed on
        // as an empty string.
        if (hasBody || eventUi.type == ChatEventType.isTypingMessage) {
            events.add(
                ChatMessageEvent(
                    eventUi.id,
                    eventUi.type,
                    eventUi.status,
                    eventUi.body ?: "",
                    eventUi.createdAt.formatToApi(),
                    isPrevEventFromSameAuthor,
                    isNextEventFromSameAuthor,
                    isPrevEventLineItem,
                    authorUi,
                    eventUi.isUpdatingATypingEvent
                )
            )
        }

        // Attachments and unfurled media follow the message item, so the text is listed before its
        // media.
        events += chatAttachmentEvents
        events += unfurledEventList

        return events
    }

    /**
     * The author is mapped in strict mode, so the DTO carries a null author when the stored user
     * has no chat id.
     */
    fun toEventDto(eventFull: EventFull): ChatEventApi {
        val event = eventFull.event
        return ChatEventApi(
            id = event.id,
            type = event.type,
            body = event.body.orEmpty(),
            createdAt = event.createdAt.formatToApi(),
            author = toUserApi(eventFull.author, true),
            attachments = eventFull.attachments.map { toAttachmentApi(it) }
        )
    }

    /**
     * Missing database values fall back to empty strings and a size of 1. The single stored
     * thumbnail is wrapped back as the large thumbnail, matching toAttachmentDB.
     */
    fun toAttachmentApi(attachmentDB: AttachmentDB): ChatAttachmentApi {
        return ChatAttachmentApi(
            id = attachmentDB.id,
            name = attachmentDB.name ?: "",
            url = attachmentDB.url ?: "",
            size = attachmentDB.size ?: 1,
            mime = attachmentDB.mime ?: "",
            thumbnailUrl = ThumbnailUrl(large = attachmentDB.thumbnailUrl ?: ""),
            localUri = attachmentDB.localUri,
            attachmentStatus = attachmentDB.status,
        )
    }

    // returns null for a user without an id when isStrictlyCustomer is set
    fun toUserApi(user: UserDB, isStrictlyCustomer: Boolean): UserApi? {
        val id = UserIdMapper.toChatIdOrNull(user)
        if (isStrictlyCustomer && id == null) {
            return null
        }
        // Outside strict mode a user without a chat id is still returned, with a null id.
        return UserApi(
            id = id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo,
        )
    }

    private fun toUnfurledMediaItems(
        eventFull: EventFull,
        status: ChatEventStatus,
        authorUi: ChatAuthor
    ): List<ChatEvent> {
        // Entries that fail isRenderable are dropped here, so they never reach toUnfurledMediaItem
        // from this path.
        val messagesListUnfurledLinks =
            eventFull.unfurledMedia.filter { it.isRenderable() }

        return messagesListUnfurledLinks.map {
            toUnfurledMediaItem(
                eventFull.event.id,
                status,
                authorUi,
                it
            )
        }
    }

    private fun toAttachmentItems(
        eventFull: EventFull,
        status: ChatEventStatus,
        authorUi: ChatAuthor,
        hasBody: Boolean,
        isPrevEventFromSameAuthor: Boolean,
        isNextEventFromSameAuthor: Boolean
    ): List<ChatAttachmentEvent> {
        val chatAttachmentEvents = mutableListOf<ChatAttachmentEvent>()
        // The status is the same for every attachment of the event, so either all attachments
        // become items or none do.
        eventFull.attachments.forEachIndexed { index, attachment ->
            if (status.isDeliveredStatus()) {
                // Only the first attachment of a bodiless event that starts a new author run hides
                // the grouped author. For such an event with two attachments, the first gets
                // showAuthorGroupedMedia false and the second gets true.
                val isOnlyImage = !hasBody && !isPrevEventFromSameAuthor && index == 0
                val chatEvent = toAttachmentItem(
                    eventFull.event.id,
                    status,
                    authorUi,
                    attachmentDB = attachment,
                    showAuthorGroupedMedia = !isOnlyImage,
                    showBorderedImage = isNextEventFromSameAuthor
                )
                chatAttachmentEvents.add(chatEvent)
            }
        }
        return chatAttachmentEvents
    }

    fun toUnfurledMediaItem(
        eventId: String,
        status: ChatEventStatus,
        authorUi: ChatAuthor,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatEvent {
        // A null mime becomes an empty string, so the image check and the link preview both
        // receive a non-null value.
        val mime = unfurledMediaDB.mime ?: ""

        // return single image if it's an image with no description (ex: capi)
        return if (isImageWithoutDescription(mime, unfurledMediaDB.description)) {
            toImageItem(eventId, mime, status, authorUi, unfurledMediaDB)
        } else {
            toLinkPreviewItem(mime, status, authorUi, unfurledMediaDB)
        }
    }

    fun toAttachmentItem(
        eventId: String,
        status: ChatEventStatus,
        authorUi: ChatAuthor,
        attachmentDB: AttachmentDB,
        showAuthorGroupedMedia: Boolean,
        showBorderedImage: Boolean
    ): ChatAttachmentEvent {
        // isCapi is false for real attachments; toImageItem sets it to true for images built from
        // unfurled media.
        return ChatAttachmentEvent(
            id = attachmentDB.id,
            eventId = eventId,
            status = status,
            author = authorUi,
            name = attachmentDB.name ?: "",
            url = attachmentDB.url ?: "",
            size = attachmentDB.size ?: 1,
            mime = attachmentDB.mime ?: "",
            thumbnailUrl = attachmentDB.thumbnailUrl,
            showBorderedImage = showBorderedImage,
            showAuthorGroupedMedia = showAuthorGroupedMedia,
            localUri = attachmentDB.localUri,
            attachmentStatus = attachmentDB.status,
            isCapi = false
        )
    }

    private fun toImageItem(
        eventId: String,
        mime: String,
        status: ChatEventStatus,
        authorUi: ChatAuthor,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatAttachmentEvent {
        // Unfurled media has no attachment id or local file, so the id comes from
        // unfurledMediaDB.id() and localUri is null. showBorderedImage is left at its default.
        return ChatAttachmentEvent(
            id = unfurledMediaDB.id(),
            eventId = eventId,
            status = status,
            author = authorUi,
            name = unfurledMediaDB.title ?: "",
            url = unfurledMediaDB.url,
            size = 1, // not sure what the proper size should be - this is in bytes
            mime = mime,
            thumbnailUrl = unfurledMediaDB.thumbnailUrl,
            showAuthorGroupedMedia = true,
            localUri = null,
            isCapi = true,
        )
    }

    private fun toLinkPreviewItem(
        mime: String,
        status: ChatEventStatus,
        authorUi: ChatAuthor,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatLinkEvent {
        // Every nullable field is replaced with an empty string, so the link item never holds
        // nulls for these values.
        return ChatLinkEvent(
            id = unfurledMediaDB.id(),
            status = status,
            author = authorUi,
            url = unfurledMediaDB.url,
            mediaType = unfurledMediaDB.type ?: "",
            title = unfurledMediaDB.title ?: "",
            description = unfurledMediaDB.description ?: "",
            thumbnailUrl = unfurledMediaDB.thumbnailUrl ?: "",
            mime = mime,
            html = unfurledMediaDB.html ?: ""
        )
    }

    // -- extensions --

    private fun ChatEventStatus.isDeliveredStatus(): Boolean {
        // Any other status yields false, and toAttachmentItems then emits no attachment items for
        // that event.
        return this == ChatEventStatus.RECEIVED || this == ChatEventStatus.SENT || this == ChatEventStatus.FAILED
    }

    private fun ChatEventDB.hasBody() = !body.isNullOrEmpty()

    private fun UnfurledMediaDB.isRenderable(): Boolean {
        // Media without a mime is never rendered.
        val mime = mime ?: return false

        // A non-null description decides on its own: non-empty renders and empty does not,
        // whatever the mime. Only a null description falls back to the image check. After this
        // filter, the image branch in toUnfurledMediaItem is reached only for images whose
        // description is null.
        return description?.isNotEmpty() ?: mime.isImage()
    }

    private fun isImageWithoutDescription(mime: String, description: String?) =
        mime.isImage() && description.isNullOrEmpty()

    /**
     * Copies the stored user's id as is, while toAuthorUiFromApi takes the API user's id, which
     * may be null.
     */
    fun toAuthorUi(user: UserDB) = ChatAuthor(
        user.id,
        user.type,
        user.displayName,
        user.initials,
        user.photo
    )

    fun toAuthorUiFromApi(user: UserApi) = ChatAuthor(
        user.id,
        user.type,
        user.displayName,
        user.initials,
        user.photo
    )

    companion object
}
