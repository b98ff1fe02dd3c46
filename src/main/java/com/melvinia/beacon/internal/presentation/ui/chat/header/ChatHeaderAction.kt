/*
 * The updates the chat header can receive: the available agents changing or leaving, an agent
 * being assigned, the chat ending with a flag for exiting, and a request to exit.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import chat.event.ChatAuthor
import com.melvinia.beacon.internal.domain.model.BeaconAgent

internal sealed class ChatHeaderAction {
    data class AgentsUpdated(val agents: List<BeaconAgent>) : ChatHeaderAction()
    data class AgentsLeft(val agents: List<BeaconAgent>) : ChatHeaderAction()
    data class AgentAssigned(val assignedAgent: ChatAuthor) : ChatHeaderAction()
    data class EndChat(val shouldExit: Boolean) : ChatHeaderAction()
    object RequestExit : ChatHeaderAction()
}
