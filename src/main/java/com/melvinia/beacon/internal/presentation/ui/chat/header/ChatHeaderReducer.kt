/*
 * Turns chat header actions into new header states and one-shot events. Each handler except
 * requestExit copies the previous state, posts it, and only then posts any animation event, so the
 * view draws the new content before the motion scene moves it. The assigned agent acts as a gate:
 * while one is set, agent updates change the header without animating avatars, and while none is
 * set, agents leaving is ignored.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction.AgentAssigned
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction.AgentsLeft
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction.AgentsUpdated
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction.RequestExit
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent.AnimateAgentAssigned
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent.AnimateAgentLeft
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent.HideAgentsAvatars
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent.ShowAgentsAvatars
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent.ShowInitialState
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.AGENTS
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.AGENT_ASSIGNED
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.AGENT_LEFT
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.ENDED
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.INITIAL
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import chat.event.ChatAuthor
import app.ui.LocalizedStrings
import app.chat.ui.from

internal class ChatHeaderReducer(coroutineConfig: MviCoroutineConfig, private val stringResolver: LocalizedStrings) :
    MviReducer<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>(coroutineConfig) {

    /**
     * A getter, so each read builds a fresh INITIAL state.
     */
    override val initialState: ChatHeaderViewState
        get() = ChatHeaderViewState(INITIAL)
    override val reducerName: String
        get() = "ChatHeaderReducer"

    override fun reduce(action: ChatHeaderAction, previousState: ChatHeaderViewState) {
        when (action) {
            is AgentsUpdated -> onAgentsUpdated(action.agents, previousState)
            is AgentsLeft -> onAgentsLeft(action.agents, previousState)
            is AgentAssigned -> onAgentAssigned(action.assignedAgent, previousState)
            is ChatHeaderAction.EndChat -> endChat(previousState, action.shouldExit)
            is RequestExit -> requestExit()
        }
    }

    /**
     * Only the update kind and title change, so agents and the assigned agent carry over; the exit
     * event follows the state only when shouldExit is true.
     */
    private fun endChat(state: ChatHeaderViewState, shouldExit: Boolean) {
        val newState = state.copy(
            viewStateUpdate = ENDED,
            title = stringResolver.chatEndedTitle()
        )
        postState(newState)

        if (shouldExit) {
            postEvent(ChatHeaderEvent.RequestExit)
        }
    }

    /**
     * A restored assigned agent gets its animation again, posted before the state, as the new
     * layout starts without it.
     */
    override fun onRestoreViewState(viewState: ChatHeaderViewState) {
        if (viewState.viewStateUpdate == AGENT_ASSIGNED) {
            postEvent(AnimateAgentAssigned)
        }
        postState(viewState)
    }

    /**
     * Rebuilds the agents model and stops if it equals the previous one, so the same list sent
     * twice does nothing the second time. Otherwise the texts reset to the chat heading and
     * subheading. For example, going from one agent to none with no assigned agent posts
     * HideAgentsAvatars, and going from none to two posts ShowAgentsAvatars.
     */
    private fun onAgentsUpdated(
        agents: List<BeaconAgent>,
        previousState: ChatHeaderViewState
    ) {
        val agentsUiModel = from(agents)
        val agentsHaveChanged = previousState.agents != agentsUiModel
        if (!agentsHaveChanged) {
            return
        }

        val newState = previousState.copy(
            viewStateUpdate = AGENTS,
            title = stringResolver.chatHeading(),
            subtitle = stringResolver.chatSubHeading(),
            agents = agentsUiModel
        )
        postState(newState)

        // The state has already been posted here, so texts and the avatar list stay current even
        // while an agent is assigned.
        if (previousState.assignedAgent != null) {
            // Do not animate if an agent has been assigned to the chat
            return
        }

        if (agentsUiModel.agents.isEmpty()) {
            postEvent(HideAgentsAvatars)
        } else {
            postEvent(ShowAgentsAvatars)
        }
    }

    /**
     * Changes no state; it only asks the view to return the motion scene to its initial layout.
     */
    private fun requestExit() {
        postEvent(ShowInitialState)
    }

    /**
     * Re-assigning the same author posts nothing, so the animation runs once per distinct agent;
     * unlike a restore, the state goes out before the event.
     */
    private fun onAgentAssigned(
        assignedAgent: ChatAuthor,
        previousState: ChatHeaderViewState
    ) {
        val assignedAgentChanged = previousState.assignedAgent != assignedAgent
        if (!assignedAgentChanged) {
            return
        }

        val newState = previousState.copy(
            viewStateUpdate = AGENT_ASSIGNED,
            assignedAgent = assignedAgent
        )
        postState(newState)
        postEvent(AnimateAgentAssigned)
    }

    /**
     * Agent lists are not compared here. Clearing the assigned agent means a second AgentsLeft in
     * a row stops at the check below, and later updates animate avatars again. hasAgents is true
     * when at least one agent remains and false when none do.
     */
    private fun onAgentsLeft(
        agents: List<BeaconAgent>,
        previousState: ChatHeaderViewState
    ) {
        if (previousState.assignedAgent == null) {
            // Nothing should really happen if an agent leaves without an agent assignment
            return
        }

        val agentsUiModel = from(agents)
        val hasAgents = agentsUiModel.agents.isNotEmpty()
        val newState = previousState.copy(
            viewStateUpdate = AGENT_LEFT,
            title = stringResolver.chatHeading(),
            subtitle = stringResolver.chatSubHeading(),
            agents = agentsUiModel,
            assignedAgent = null
        )

        postState(newState)
        postEvent(AnimateAgentLeft(hasAgents))
    }
}
