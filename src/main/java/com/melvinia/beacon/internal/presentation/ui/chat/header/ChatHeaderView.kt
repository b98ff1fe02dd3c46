/*
 * Drives the chat header inside the chat screen's MotionLayout from an MVI view model injected by
 * Koin. Callers feed chat changes in through the public methods, which only send actions. The view
 * model answers with states, which render draws as texts and avatars, and with events, which
 * reactTo hands to the motion scene delegate to animate. Instances come from the companion's
 * create, which finds the layout and binds the activity's lifecycle. Construction wires the
 * buttons, theme and keyboard listener, and in landscape it immediately asks for the initial
 * header layout.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleObserver
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatMotionSceneDelegate
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.AGENTS
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.AGENT_ASSIGNED
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.AGENT_LEFT
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate.ENDED
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import app.di.KoinScope
import app.ui.applyTextColor
import app.ui.isLandscape
import app.ui.setTintedImage
import kotlinx.android.extensions.LayoutContainer
import chat.event.ChatAuthor
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import timber.log.Timber
import app.ui.BeaconColors
import app.ui.LocalizedStrings

internal class ChatHeaderView private constructor(
    containerView: MotionLayout,
    private val motionSceneDelegate: ChatMotionSceneDelegate
) : MviView<
    ChatHeaderAction,
    ChatHeaderViewState,
    ChatHeaderEvent
    >,
    LayoutContainer,
    KoinScope,
    LifecycleObserver {

    override val containerView: MotionLayout = containerView
    // Looked up lazily under the CV_CHAT_HEADER qualifier on first use.
    override val viewModel: MviViewModel<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> by inject(
        named("CV_CHAT_HEADER")
    )

    private val colors: BeaconColors by inject()

    private val strings: LocalizedStrings by inject()

    private val context: Context = containerView.context

    // Until these are set, a click on the matching button does nothing.
    var onBackClickListener: ((View) -> Unit)? = null
    var onExitClickListener: ((View) -> Unit)? = null

    // Both buttons share the end-chat content description. collapseIfLandscape sends its action
    // from inside the constructor, which runs before create binds the lifecycle owner.
    init {
        containerView.findViewById<ImageView>(R.id.btnBack).apply {
            setContentDescription(strings.endChat())
            setOnClickListener {
                onBackClickListener?.invoke(it)
            }
        }
        containerView.findViewById<ImageView>(R.id.btnExit).apply {
            setContentDescription(strings.endChat())
            setOnClickListener {
                onExitClickListener?.invoke(it)
            }
        }

        containerView.findViewById<AgentsView>(R.id.headerAvatars).setConfig(AgentsView.Config.AdaptiveMode.HEADER)

        applyTheme()

        listenKeyboardVisibility()
        collapseIfLandscape()
    }

    // Backgrounds and the curved section's tint use colors.getColor(), while the back and exit
    // icons use colors.getTextColor(). The curved section is tinted through its background
    // drawable rather than given a background colour.
    private fun applyTheme() {
        containerView.apply {
            findViewById<TextView>(R.id.title).applyTextColor(colors)
            findViewById<TextView>(R.id.subtitle1).applyTextColor(colors)
            findViewById<TextView>(R.id.assignedAgentName).applyTextColor(colors)

            findViewById<ImageView>(R.id.toolbarHeader).setBackgroundColor(colors.getColor())
            findViewById<View>(R.id.headerCollapsibleSection).setBackgroundColor(colors.getColor())

            DrawableCompat.setTint(findViewById<ImageView>(R.id.headerCurvedSection).background, colors.getColor())

            findViewById<ImageView>(R.id.btnBack).setTintedImage(R.drawable.hs_beacon_ic_back, colors.getTextColor())
            findViewById<ImageView>(R.id.btnExit).setTintedImage(R.drawable.hs_beacon_ic_exit, colors.getTextColor())
        }
    }

    // Draws only the fields that belong to each update kind and leaves the rest of the layout as
    // it was.
    override fun render(state: ChatHeaderViewState) {
        // Placeholder states are skipped whole, so the header keeps what it last showed.
        if (state.isPlaceholder) {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
            return
        }

        when (state.viewStateUpdate) {
            AGENTS,
            AGENT_LEFT -> {
                containerView?.let { view ->
                    view.findViewById<TextView>(R.id.title).text = state.title
                    view.findViewById<TextView>(R.id.subtitle1).text = state.subtitle

                    // A null agents model leaves the avatar row as it was.
                    state.agents?.let {
                        view.findViewById<AgentsView>(R.id.headerAvatars).renderAgents(it)
                    }
                }
            }
            AGENT_ASSIGNED -> {
                // The title and subtitle are set again from the state, so a restored state shows
                // them in a new layout; the agent list keeps its earlier value.
                containerView?.let { view ->
                    view.findViewById<TextView>(R.id.title).text = state.title
                    view.findViewById<TextView>(R.id.subtitle1).text = state.subtitle
                    view.findViewById<TextView>(R.id.assignedAgentName).text = state.assignedAgentName
                    state.assignedAgent?.let { agent ->
                        view.findViewById<AvatarView>(R.id.assignedAgent).renderAvatarOrInitials(
                            avatarUrl = agent.avatarUrl,
                            initials = agent.initials
                        )
                    }
                }
            }
            // Only the title changes, so the avatars and the assigned agent view keep their last
            // content.
            ENDED -> {
                containerView?.let { view ->
                    view.findViewById<TextView>(R.id.title).text = state.title
                }
            }
            else -> Unit
        }
    }

    // Maps each event one-to-one onto the motion scene delegate; the header's texts and images are
    // left to render.
    override fun reactTo(event: ChatHeaderEvent) {
        when (event) {
            is ChatHeaderEvent.AnimateAgentAssigned -> {
                motionSceneDelegate.animateAgentAssigned()
            }
            is ChatHeaderEvent.AnimateAgentLeft -> {
                motionSceneDelegate.animateAgentLeft(hasAgents = event.hasAgents)
            }
            is ChatHeaderEvent.ShowAgentsAvatars -> {
                motionSceneDelegate.showAgentsAvatars()
            }
            is ChatHeaderEvent.HideAgentsAvatars -> {
                motionSceneDelegate.hideAgentsAvatars()
            }
            is ChatHeaderEvent.RequestExit -> {
                motionSceneDelegate.requestExit()
            }
            is ChatHeaderEvent.ShowInitialState -> {
                motionSceneDelegate.showInitialState()
            }
        }
    }

    // These four methods only send actions, and the reducer decides whether anything changes. For
    // example, assigning the same author twice, or updating with an equal agent list, renders and
    // animates nothing.
    fun setAssignedAgent(assignedAgent: ChatAuthor) {
        viewModel.interpret(ChatHeaderAction.AgentAssigned(assignedAgent))
    }

    fun onAgentLeft(agents: List<BeaconAgent>) {
        viewModel.interpret(ChatHeaderAction.AgentsLeft(agents))
    }

    fun updateAgents(agents: List<BeaconAgent>) {
        viewModel.interpret(ChatHeaderAction.AgentsUpdated(agents))
    }

    // Defaults to exiting, so a bare call also posts RequestExit after the ended state.
    fun endChat(shouldExit: Boolean = true) {
        viewModel.interpret(ChatHeaderAction.EndChat(shouldExit))
    }

    // This leads the reducer to post ShowInitialState, which reaches the delegate's
    // showInitialState. Landscape and an opening keyboard both go through here.
    private fun requestClose() {
        viewModel.interpret(ChatHeaderAction.RequestExit)
    }

    private fun collapseIfLandscape() {
        // A context that is not an Activity skips the check.
        val activity = context as? Activity
        if (activity != null && activity.isLandscape()) {
            requestClose()
        }
    }

    private fun listenKeyboardVisibility() {
        val activity = context as? Activity
        if (activity != null) {
            // Only the keyboard opening reacts; closing it sends no action.
            KeyboardVisibilityEvent.setEventListener(activity) {
                if (it) {
                    requestClose()
                }
            }
        }
    }

    companion object ChatHeaderViewFactory {
        /**
         * The activity's layout must contain chatMotionLayout, since the view is built on it;
         * lifecycle binding follows construction, after init has run.
         */
        fun create(chatActivity: ChatActivity, motionSceneDelegate: ChatMotionSceneDelegate): ChatHeaderView {
            val containerView = chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout)
            val view = ChatHeaderView(
                containerView,
                motionSceneDelegate
            )
            view.bindLifecycleOwner(chatActivity)
            return view
        }
    }

    // Both hand the Bundle to the view model, which decides how the header state is stored and
    // read back.
    fun restoreState(savedInstanceState: Bundle) {
        viewModel.restoreViewState(savedInstanceState)
    }

    fun saveState(outState: Bundle) {
        viewModel.saveViewState(outState)
    }
}
