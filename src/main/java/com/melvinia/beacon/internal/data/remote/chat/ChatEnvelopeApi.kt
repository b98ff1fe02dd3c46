package com.melvinia.beacon.internal.data.remote.chat

/** A chat as the chat API creates it: its customer, its agent, and its realtime key and cluster (pusher). */
data class ChatEnvelopeApi(
    val id: String,
    val customer: UserApi,
    val agent: UserApi?,
    val createdAt: String,
    val updatedAt: String?,
    val pusher: List<String>
)

/** A link of a chat event as the chat API unfurls it. */
data class UnfurledMediaApi(
    val url: String,
    val type: String?,
    val title: String?,
    val description: String?,
    val thumbnailUrl: String?,
    val mime: String?,
    val html: String?
)
