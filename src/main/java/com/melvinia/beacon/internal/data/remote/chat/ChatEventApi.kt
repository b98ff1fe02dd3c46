package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.data.extensions.formatToApi
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

/**
 * The entry names are the values on the wire, hence lower case. Renaming one changes what is sent
 * and read.
 */
@Suppress("EnumEntryName")
enum class ChatEventType { message, lineItem, attachment, unfurledMedia, isTypingMessage }

/** Where an event stands between this device and the chat API. */
enum class ChatEventStatus { LOCAL_ONLY, SUBJECT, TO_UPLOAD, SENT, RECEIVED, FAILED }

/** An event of a chat, as the chat API gives and takes it. */
data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    val body: String? = "",
    val createdAt: String = OffsetDateTime.now(ZoneOffset.UTC).formatToApi(),
    val author: UserApi?,
    val attachments: List<ChatAttachmentApi> = emptyList(),
    val unfurledMedia: List<UnfurledMediaApi> = emptyList()
)
