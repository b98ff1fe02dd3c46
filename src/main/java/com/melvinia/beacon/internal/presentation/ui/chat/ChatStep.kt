package com.melvinia.beacon.internal.presentation.ui.chat

/** What the last chat state changed, so the screen knows what to update. */
internal enum class ChatStep {
    /**
     * render treats AGENT_LEFT and ENDED apart. Every other step shows the assigned agent or the
     * list of agents.
     */
    INITIAL,
    CHAT_CREATION_UPDATE,
    ENDED,
    MESSAGE,
    RATE_CHAT,
    AGENTS_LOADED,
    AGENT_ASSIGNED,
    MISSING_EMAIL,
    ON_REMOTE,
    AWAITING_AGENT,
    AGENT_LEFT
}
