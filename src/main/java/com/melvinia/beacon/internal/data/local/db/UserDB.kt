package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.AuthorType

/** An author of chat events, as the chat keeps it. */
data class UserDB(
    val id: Long,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)
