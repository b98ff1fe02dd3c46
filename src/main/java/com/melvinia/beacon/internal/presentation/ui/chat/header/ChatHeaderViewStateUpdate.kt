package com.melvinia.beacon.internal.presentation.ui.chat.header

/** What a header state changes. */
internal enum class ChatHeaderViewStateUpdate { INITIAL, AGENTS, AGENT_ASSIGNED, AGENT_LEFT, ENDED }
