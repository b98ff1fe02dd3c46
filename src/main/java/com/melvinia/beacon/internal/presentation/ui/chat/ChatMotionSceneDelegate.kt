package com.melvinia.beacon.internal.presentation.ui.chat

import android.view.View
import app.ui.fadeIn
import app.ui.hide
import app.ui.hideKeyboard
import app.ui.setVisible
import app.ui.show
import com.melvinia.beacon.ui.R

/**
 * What the header and the rating ask of the chat screen's layout: the header's agents and
 * assigned agent, its collapsed form, and leaving the screen.
 */
internal class ChatMotionSceneDelegate(private val activity: ChatActivity) {

    /**
     * Views are looked up in the activity on each call, so these work only after its content view
     * is set.
     */
    private fun view(id: Int): View = activity.findViewById(id)

    fun animateAgentAssigned() {
        view(R.id.headerCollapsibleSection).show()
        view(R.id.headerAvatars).hide()
        view(R.id.assignedAgent).fadeIn()
        view(R.id.assignedAgentName).fadeIn()
    }

    fun animateAgentLeft(hasAgents: Boolean) {
        view(R.id.assignedAgent).hide()
        view(R.id.assignedAgentName).hide()
        // The avatars come back only when agents are still available.
        view(R.id.headerAvatars).setVisible(hasAgents)
    }

    fun showAgentsAvatars() {
        view(R.id.headerCollapsibleSection).show()
        view(R.id.headerAvatars).fadeIn()
    }

    fun hideAgentsAvatars() {
        view(R.id.headerAvatars).hide()
    }

    /** The chat is over: the screen goes back to where it was opened from. */
    fun requestExit() {
        // Leaving is left to the activity's close.
        activity.close()
    }

    /** The header without its agents, as it opens, leaving the room to the transcript. */
    fun showInitialState() {
        view(R.id.headerCollapsibleSection).hide()
    }

    fun onRatingStarted() {
        // The keyboard is hidden as the rating takes over the screen.
        view(R.id.chatMotionLayout).hideKeyboard()
    }
}
