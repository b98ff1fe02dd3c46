package com.melvinia.beacon.internal.domain.model

/** An agent's reply to a conversation, as a push notification tells of it. */
data class BeaconConversationReplyNotification(
    val conversationId: String,
    val title: String?,
    val body: String,
    val agentName: String?,
    val agentPhotoUrl: String?
)
