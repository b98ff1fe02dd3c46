/*
 * One-shot header signals that the reducer posts and the header view turns into motion scene
 * calls.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

internal sealed class ChatHeaderEvent {
    object AnimateAgentAssigned : ChatHeaderEvent()
    data class AnimateAgentLeft(val hasAgents: Boolean) : ChatHeaderEvent()
    object RequestExit : ChatHeaderEvent()
    object ShowInitialState : ChatHeaderEvent()
    object ShowAgentsAvatars : ChatHeaderEvent()
    object HideAgentsAvatars : ChatHeaderEvent()
    /**
     * Logs the subclass name alone, dropping hasAgents.
     */
    override fun toString(): String = this::class.java.simpleName
}
