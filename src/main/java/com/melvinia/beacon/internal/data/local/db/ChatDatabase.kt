/*
 * Keeps the chat in five SQLite tables: events, users, attachments, unfurled_media and envelope.
 * ChatEventDao reads and writes them through this helper. Events link to users through author_id,
 * and attachments and links link to events through event_id, with no foreign keys between them.
 * reset is the one place that empties them all.
 */
package com.melvinia.beacon.internal.data.local.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The chat's events with their authors, files and links, and the current chat, on the platform's SQLite. */
internal class ChatDatabase(context: Context) : SQLiteOpenHelper(context, "beacon_chat.db", null, 1) {
    /**
     * One DAO per database; reset calls refresh on it so its observers see the emptied tables.
     */
    val chatEventDao = ChatEventDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        // created_at is epoch milliseconds, and updating_typing holds the boolean as 0 or 1.
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, body TEXT, created_at INTEGER NOT NULL, status TEXT NOT NULL, type TEXT NOT NULL, author_id INTEGER, updating_typing INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, type TEXT NOT NULL, display_name TEXT, initials TEXT, photo TEXT)")
        db.execSQL("CREATE TABLE attachments (id TEXT PRIMARY KEY, event_id TEXT NOT NULL, name TEXT, url TEXT, size INTEGER, mime TEXT, thumbnail_url TEXT, status TEXT, local_uri TEXT)")
        // A link is keyed by its event and url together, so one event can hold many links but each
        // url only once.
        db.execSQL("CREATE TABLE unfurled_media (event_id TEXT NOT NULL, url TEXT NOT NULL, type TEXT, title TEXT, description TEXT, thumbnail_url TEXT, mime TEXT, html TEXT, PRIMARY KEY (event_id, url))")
        // The envelope table holds at most one row, because saveEnvelope deletes all rows before
        // it inserts.
        db.execSQL("CREATE TABLE envelope (id TEXT PRIMARY KEY, customer_id INTEGER NOT NULL, agent_id INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER, ended_at INTEGER, pusher_cluster TEXT NOT NULL, pusher_key TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Deletes all of the chat's data. */
    fun reset() {
        // Deletes every row but keeps the tables, so the schema stays as onCreate made it.
        listOf("events", "users", "attachments", "unfurled_media", "envelope").forEach { writableDatabase.delete(it, null, null) }
        chatEventDao.refresh()
    }
}
