package chat.mapping

import android.content.ContentResolver
import androidx.lifecycle.LiveData
import chat.event.ChatEvent
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * The chat's events: kept in the chat database and observed from there; sent to and fetched from
 * the chat API.
 */
internal class ChatEventRepository(
    private val dao: ChatEventDao,
    private val mapper: ChatMapper,
    private val chatApi: ChatApiClient,
    private val chatRepository: ChatRepository,
    private val contentResolver: ContentResolver
) {
    /**
     * Serialises uploadEvents, so overlapping calls cannot send the same TO_UPLOAD event twice.
     */
    private val uploadLock = Mutex()

    fun observeEvents(): LiveData<List<EventFull>> = dao.observeEvents()

    /** Stores the event with its author, files and links under this status, in place of any with its id. */
    suspend fun saveEvent(event: ChatEventApi, status: ChatEventStatus) = save(event, status, false)

    /**
     * The same write as saveEvent.
     */
    suspend fun insertEvent(event: ChatEventApi, status: ChatEventStatus) = save(event, status, false)

    /**
     * The same write as saveEvent.
     */
    suspend fun updateStatus(event: ChatEventApi, status: ChatEventStatus) = save(event, status, false)

    /** The event takes the place of the one with replacedEventId (a typing event). */
    suspend fun replaceEvent(event: ChatEventApi, status: ChatEventStatus, replacedEventId: String) {
        // The typing event is deleted first so the two never show together; the new row is flagged
        // as updating a typing event.
        dao.deleteEvent(replacedEventId)
        save(event, status, true)
    }

    /**
     * The author row is written only when the event has an author.
     */
    private fun save(event: ChatEventApi, status: ChatEventStatus, isUpdatingATypingEvent: Boolean) = dao.saveEvent(
        mapper.toEventDB(event, status).apply { this.isUpdatingATypingEvent = isUpdatingATypingEvent },
        event.author?.let { mapper.toUserDB(it) },
        event.attachments.map { mapper.toAttachmentDB(event.id, it) },
        event.unfurledMedia.map { mapper.toUnfurledMediaDB(event.id, it) }
    )

    /**
     * Loads every stored event to look for one id.
     */
    suspend fun hasEvent(id: String): Boolean = dao.getEvents().any { it.event.id == id }

    suspend fun deleteEvent(id: String) = dao.deleteEvent(id)

    /** Events fetched from the chat API that are not yet marked received. */
    suspend fun getEventsToReceive(): List<ChatEventApi> =
        dao.getEvents().filter { it.event.status == ChatEventStatus.SENT }.map { mapper.toEventDto(it) }

    /** Fetches the event from the chat API and keeps it as sent. */
    suspend fun fetchEvent(eventId: String) = saveEvent(chatApi.getEvent(chatRepository.getChatId(), eventId), ChatEventStatus.SENT)

    /** The first events, kept back until the chat exists, go out now as the chat's customer's. */
    suspend fun queueSubjectEvents() {
        // The customer is read once, so every subject event gets the same author.
        val customer = chatRepository.getCurrentUserApi()
        dao.getEvents().filter { it.event.status == ChatEventStatus.SUBJECT }
            .forEach { save(mapper.toEventDto(it).copy(author = customer), ChatEventStatus.TO_UPLOAD, false) }
    }

    /** Sends the event again: it waits to upload. */
    suspend fun resend(clientId: String) {
        // first throws NoSuchElementException when no stored event has this id.
        dao.getEvents().first { it.event.id == clientId }.let { save(mapper.toEventDto(it), ChatEventStatus.TO_UPLOAD, false) }
    }

    /** Uploads the files of each event waiting to upload, then sends it; a failure marks it FAILED. */
    suspend fun uploadEvents() = uploadLock.withLock {
        // Events go out one at a time in stored order. Only IOException and HttpException are
        // caught; any other error stops the loop and releases the lock.
        dao.getEvents().filter { it.event.status == ChatEventStatus.TO_UPLOAD }.forEach { full ->
            val event = mapper.toEventDto(full)
            try {
                val chatId = chatRepository.getChatId()
                // Files that already have a URL are sent as they are; only those without one are
                // uploaded.
                val sent = event.copy(attachments = full.attachments.map { if (it.url.isNullOrEmpty()) upload(chatId, it) else mapper.toAttachmentApi(it) })
                chatApi.sendEvent(chatId, sent)
                // The saved copy carries the uploaded URLs.
                save(sent, ChatEventStatus.SENT, false)
            } catch (e: IOException) {
                save(event, ChatEventStatus.FAILED, false)
            } catch (e: HttpException) {
                save(event, ChatEventStatus.FAILED, false)
            }
        }
    }

    private suspend fun upload(chatId: String, attachment: AttachmentDB) = mapper.toAttachmentApi(attachment).let { api ->
        val bytes = contentResolver.openInputStream(api.localUri!!)!!.use { it.readBytes() }
        // A MIME type that does not parse gives a null media type.
        api.copy(url = chatApi.uploadAttachment(chatId, api.name, bytes.toRequestBody(api.mime.toMediaTypeOrNull())).url)
    }

    suspend fun updateAttachmentStatus(id: String, status: ChatAttachmentStatus?) = dao.updateAttachmentStatus(id, status)

    suspend fun sendCloseEvent() = chatApi.closeChat(chatRepository.getChatId())
}

/** The transcript's rows: each stored event mapped with the events before and after it. */
internal fun mapEvents(list: List<EventFull>, mapper: ChatMapper): List<ChatEvent> =
    list.flatMapIndexed { index, event -> mapper.toEventItems(list.getOrNull(index - 1), list.getOrNull(index + 1), event) }
