/*
 * Maps rows of the chat tables to the entity classes and back, and keeps a LiveData of all events
 * with their authors, attachments and links. Every write to events, attachments or links ends in
 * refresh, which posts a new full read to the LiveData. saveUser and saveEnvelope do not refresh,
 * because events hold only author ids and are joined to users at read time. getEvents reads each
 * side table once and joins them in memory.
 */
package com.melvinia.beacon.internal.data.local.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

/** Reads and writes the chat's tables; each write publishes the events again to observeEvents. */
internal class ChatEventDao(private val helper: SQLiteOpenHelper) {

    /** An event with its author (the system author when none is stored), files and links. */
    data class EventFull(
        val event: ChatEventDB,
        val author: UserDB,
        val attachments: List<AttachmentDB>,
        val unfurledMedia: List<UnfurledMediaDB>
    )

    /** Starts from the stored events, so that a new process shows them as the one before did. */
    private val events = MutableLiveData(getEvents())

    /**
     * Also posts a fresh read, so a new observer gets the current rows even if something wrote
     * since the last post.
     */
    fun observeEvents(): LiveData<List<EventFull>> = events.also { refresh() }

    /**
     * postValue delivers on the main thread. If it is posted several times before dispatch,
     * observers get only the last list.
     */
    fun refresh() = events.postValue(getEvents())

    /** All events, oldest first. */
    fun getEvents(): List<EventFull> {
        val db = helper.readableDatabase
        // Loads the whole table into a map by id; for an author_id with no row here, the lookup
        // below gives null.
        val users = db.query("users", null, null, null, null, null, null).all { toUser() }.associateBy { it.id }
        // Grouped by event id, so each event's files are a single map lookup; an event with none
        // gets an empty list below.
        val attachments = db.query("attachments", null, null, null, null, null, null).all { toAttachment() }.groupBy { it.eventId }
        val media = db.query("unfurled_media", null, null, null, null, null, null).all { toMedia() }.groupBy { it.eventId }
        // Ordered by created_at, then id: two events in the same millisecond come out in id order.
        return db.query("events", null, null, null, null, null, "created_at, id").all {
            val event = toEvent()
            EventFull(
                event,
                users[event.authorId] ?: UserDB(1, AuthorType.system, null, null, null),
                attachments[event.id].orEmpty(),
                media[event.id].orEmpty()
            )
        }
    }

    /**
     * The author is written first, so a refresh made while this write runs already finds the user.
     */
    fun saveEvent(event: ChatEventDB, author: UserDB?, attachments: List<AttachmentDB>, unfurledMedia: List<UnfurledMediaDB>) {
        val db = helper.writableDatabase
        author?.let { saveUser(it) }
        db.insertWithOnConflict("events", null, ContentValues().apply {
            put("id", event.id)
            put("body", event.body)
            // Stored as epoch milliseconds; toDate reads it back in UTC, so the instant is kept
            // but the offset comes back as UTC.
            put("created_at", event.createdAt.toInstant().toEpochMilli())
            put("status", event.status.name)
            put("type", event.type.name)
            put("author_id", event.authorId)
            put("updating_typing", event.isUpdatingATypingEvent)
        }, CONFLICT_REPLACE)
        // Each attachment replaces any row with its id; attachments missing from the list are left
        // as they are.
        attachments.forEach {
            db.insertWithOnConflict("attachments", null, ContentValues().apply {
                put("id", it.id)
                put("event_id", it.eventId)
                put("name", it.name)
                put("url", it.url)
                put("size", it.size)
                put("mime", it.mime)
                put("thumbnail_url", it.thumbnailUrl)
                put("status", it.status?.name)
                put("local_uri", it.localUri?.toString())
            }, CONFLICT_REPLACE)
        }
        // Replaces a link with the same event and url, because those two columns form the primary
        // key.
        unfurledMedia.forEach {
            db.insertWithOnConflict("unfurled_media", null, ContentValues().apply {
                put("event_id", it.eventId)
                put("url", it.url)
                put("type", it.type)
                put("title", it.title)
                put("description", it.description)
                put("thumbnail_url", it.thumbnailUrl)
                put("mime", it.mime)
                put("html", it.html)
            }, CONFLICT_REPLACE)
        }
        refresh()
    }

    /**
     * Removes the event and the attachments and links stored under its id; its author stays in
     * users.
     */
    fun deleteEvent(id: String) {
        val db = helper.writableDatabase
        db.delete("events", "id = ?", arrayOf(id))
        db.delete("attachments", "event_id = ?", arrayOf(id))
        db.delete("unfurled_media", "event_id = ?", arrayOf(id))
        refresh()
    }

    fun updateAttachmentStatus(id: String, status: ChatAttachmentStatus?) {
        // A null status stores SQL NULL, which toAttachment reads back as no status.
        helper.writableDatabase.update("attachments", ContentValues().apply { put("status", status?.name) }, "id = ?", arrayOf(id))
        refresh()
    }

    /** A user without a name keeps the one already stored under its id (the system author). */
    fun saveUser(user: UserDB) {
        helper.writableDatabase.insertWithOnConflict("users", null, ContentValues().apply {
            put("id", user.id)
            put("type", user.type.name)
            put("display_name", user.displayName)
            put("initials", user.initials)
            put("photo", user.photo)
        }, if (user.displayName == null) CONFLICT_IGNORE else CONFLICT_REPLACE)
    }

    /**
     * The id is bound as text; SQLite compares it with the integer column by type affinity.
     */
    fun getUser(id: Long): UserDB? =
        helper.readableDatabase.query("users", null, "id = ?", arrayOf(id.toString()), null, null, null).all { toUser() }.firstOrNull()

    /**
     * Only the first row is taken; saveEnvelope keeps there from being more than one.
     */
    fun getEnvelope(): ChatEnvelopeDB? =
        helper.readableDatabase.query("envelope", null, null, null, null, null, null).all { toEnvelope() }.firstOrNull()

    /** The envelope of the one current chat. */
    fun saveEnvelope(envelope: ChatEnvelopeDB) {
        val db = helper.writableDatabase
        // Deleting first replaces the current chat instead of adding a second row.
        db.delete("envelope", null, null)
        db.insert("envelope", null, ContentValues().apply {
            put("id", envelope.id)
            put("customer_id", envelope.customerId)
            put("agent_id", envelope.agentId)
            put("created_at", envelope.createdAt.toInstant().toEpochMilli())
            put("updated_at", envelope.updatedAt?.toInstant()?.toEpochMilli())
            put("ended_at", envelope.endedAt?.toInstant()?.toEpochMilli())
            put("pusher_cluster", envelope.pusherCluster)
            put("pusher_key", envelope.pusherKey)
        })
    }

    /**
     * Reads rows until moveToNext returns false, then closes the cursor through use, also when row
     * throws.
     */
    private fun <T> Cursor.all(row: Cursor.() -> T): List<T> = use { generateSequence { if (moveToNext()) row() else null }.toList() }

    /**
     * getColumnIndexOrThrow throws if the column is absent; SQL NULL gives null instead of a
     * converted value.
     */
    private fun Cursor.text(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    /**
     * Like text, but reads the column as a Long.
     */
    private fun Cursor.number(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    /**
     * Epoch milliseconds back to a date at UTC, e.g. 0 becomes 1970-01-01T00:00Z.
     */
    private fun Long.toDate(): OffsetDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneOffset.UTC)

    /**
     * The !! holds for the columns declared NOT NULL or as a key. valueOf throws if a stored name
     * is not an entry of its enum.
     */
    private fun Cursor.toEvent() = ChatEventDB(
        text("id")!!,
        text("body"),
        number("created_at")!!.toDate(),
        ChatEventStatus.valueOf(text("status")!!),
        ChatEventType.valueOf(text("type")!!),
        number("author_id")
    ).apply { isUpdatingATypingEvent = number("updating_typing") == 1L }

    /**
     * A user row read back as UserDB; id and type are required, while name, initials and photo may
     * be null.
     */
    private fun Cursor.toUser() =
        UserDB(number("id")!!, AuthorType.valueOf(text("type")!!), text("display_name"), text("initials"), text("photo"))

    /**
     * status and local_uri may be NULL; when they are present they are parsed back into the enum
     * and a Uri.
     */
    private fun Cursor.toAttachment() = AttachmentDB(
        text("id")!!, text("event_id")!!, text("name"), text("url"), number("size"), text("mime"), text("thumbnail_url"),
        text("status")?.let { ChatAttachmentStatus.valueOf(it) }, text("local_uri")?.let { Uri.parse(it) }
    )

    private fun Cursor.toMedia() = UnfurledMediaDB(
        text("event_id")!!, text("url")!!, text("type"), text("title"), text("description"), text("thumbnail_url"), text("mime"), text("html")
    )

    /**
     * The nullable agent and end dates map to null, and the other columns must be present.
     */
    private fun Cursor.toEnvelope() = ChatEnvelopeDB(
        text("id")!!, number("customer_id")!!, number("agent_id"), number("created_at")!!.toDate(), number("updated_at")?.toDate(),
        number("ended_at")?.toDate(), text("pusher_cluster")!!, text("pusher_key")!!
    )
}
