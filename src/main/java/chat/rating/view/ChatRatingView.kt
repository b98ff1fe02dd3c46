/*
 * Runs the post-chat rating panel inside the chat screen's MotionLayout as an MVI view: taps on
 * the rating icons, feedback field and buttons become ChatRatingAction values for the injected
 * view model, and render and reactTo turn its state and events back into MotionLayout states, icon
 * images, labels and the character counter. A transition listener enables the feedback transition
 * and edit field only in the two feedback states and focuses the editor there. In landscape, a
 * keyboard listener moves between the two feedback states. While rating, a layout-change listener
 * and ScrollStateTracker share scrollOffset to keep the chat history in place as the panel
 * resizes, and a Close event detaches them and publishes its output.
 */
package chat.rating.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatMotionSceneDelegate
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingAction
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingEvent
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingViewState
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStatus
import com.melvinia.beacon.ui.R
import com.melvinia.common.coroutines.EventFlow
import com.melvinia.common.lifecycle.Event
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import app.ui.BeaconColors
import app.ui.LocalizedStrings
import app.ui.applyButtonColors
import app.ui.addAfterTextChangedListener
import app.ui.fadeIn
import app.ui.fadeOut
import app.ui.hideKeyboard
import app.ui.isLandscape
import app.ui.moveCursorToEnd
import app.ui.moveCursorToStart
import app.ui.requestFocusAndShowKeyboard
import app.di.KoinScope
import chat.event.ChatAuthor
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import kotlinx.android.extensions.LayoutContainer
import timber.log.Timber
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * The constructor is private so that instances come from create, which also binds the lifecycle
 * owner; the init block runs before that binding, so listeners, labels and tints are already set
 * up when binding happens.
 */
internal class ChatRatingView private constructor(
    override val containerView: MotionLayout,
    private val sceneDelegate: ChatMotionSceneDelegate
) : MviView<ChatRatingAction, ChatRatingViewState, ChatRatingEvent>,
    LayoutContainer,
    KoinScope {

    companion object {
        /**
         * These ids name states of the MotionLayout scene; STATE_RATE_ADD_FEEDBACK and its
         * landscape twin are the only ones isFeedbackState accepts.
         */
        private val STATE_RATE_ADD_FEEDBACK = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback
        private val STATE_RATE_ADD_FEEDBACK_LANDSCAPE = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback_landscape
        private val STATE_RATE_SELECTED = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected
        private val STATE_RATE_SKIPPED = R.id.hs_beacon_chat_header_cs_rate_chat_on_skip_rating
        private val STATE_RATE_SENT = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_sent
        private val STATE_CHAT_ENDED_RATE = R.id.hs_beacon_chat_header_cs_chat_ended_rate

        private val TRANSITION_RATE_CHAT = R.id.transition_chat_header_rate_chat
        /**
         * This is the only transition that setTransitionEnabled switches on and off;
         * TRANSITION_RATE_CHAT is selected by startRatingFlow.
         */
        private val TRANSITION_RATE_CHAT_ADD_FEEDBACK = R.id.transition_chat_header_rate_chat_add_feedback

        fun create(
            chatActivity: ChatActivity,
            motionSceneDelegate: ChatMotionSceneDelegate
        ): ChatRatingView {
            // The rating views are looked up by id inside this layout, so it must contain every
            // widget that bindListeners and bindLabels touch.
            val motionLayout = chatActivity.findViewById<MotionLayout>(R.id.chatMotionLayout)
            return ChatRatingView(
                containerView = motionLayout,
                sceneDelegate = motionSceneDelegate
            ).apply { bindLifecycleOwner(chatActivity) }
        }
    }

    /**
     * Only emitRatingEvent writes here, so the only output consumers see is the one carried by a
     * ChatRatingEvent.Close.
     */
    private val events = EventFlow<ChatRatingOutput>()

    /**
     * Each call builds a new LiveData from the flow, so a caller should observe one instance and
     * not call this repeatedly.
     */
    fun getEvents(): LiveData<Event<ChatRatingOutput>> = events.event.asLiveData()

    /**
     * It is attached by observeTransitionChanges and detached in emitRatingEvent, so it only
     * reacts to motion while rating is in progress.
     */
    private val transitionListener = object : TransitionAdapter() {
        override fun onTransitionStarted(p0: MotionLayout?, startId: Int, endId: Int) {
            // The keyboard is hidden and the cursor reset on every transition, except a landscape
            // move into a feedback state, so the editor stays active while the keyboard listener
            // swaps between portrait and landscape feedback layouts.
            if (!isInLandscape() || !isFeedbackState(endId)) {
                clearFeedbackEditMode()
            }
        }

        override fun onTransitionCompleted(p0: MotionLayout?, currentStateId: Int) {
            // MotionLayout reports -1 when a transition ends without a resolved state; there is no
            // state to act on then.
            if (currentStateId == -1) {
                return
            }

            val isFeedbackState = isFeedbackState(currentStateId)
            // Leaving a feedback state disables both the add-feedback transition and the editable
            // field, so swipes and typing are possible only while feedback is shown.
            setTransitionEnabled(isFeedbackState)
            containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode).isEnabled = isFeedbackState

            when (currentStateId) {
                STATE_RATE_ADD_FEEDBACK -> {
                    // In landscape the portrait feedback state does not grab focus; the keyboard
                    // opens only when the user taps the field, which moves to the landscape state
                    // through the click listener.
                    if (isInLandscape()) {
                        return
                    }
                    focusFeedbackEditor()
                }
                STATE_RATE_ADD_FEEDBACK_LANDSCAPE -> {
                    focusFeedbackEditor()
                }
                STATE_RATE_SELECTED -> {
                    // Settling back on the selected state by motion tells the view model the
                    // feedback area has collapsed.
                    viewModel.interpret(ChatRatingAction.FeedbackCollapsed)
                }
            }
        }
    }

    /**
     * ScrollStateTracker adds each scrolled dy here while a drag or settle is under way, and
     * layoutChangeListener reads it to limit how far it scrolls.
     */
    internal val scrollOffset = AtomicInteger(0)

    // Scrolls the changed view by its change in height; when it grew by more than the
    // tracked scroll offset, it scrolls by that offset instead
    private val layoutChangeListener by lazy {
        View.OnLayoutChangeListener { view: View?, _, _, _, bottom: Int, _, _, _, oldBottom: Int ->
            val delta = oldBottom - bottom
            // An unchanged bottom edge means the height did not change, so there is nothing to
            // compensate.
            if (abs(delta) <= 0 || view == null) {
                return@OnLayoutChangeListener
            }

            // Posting defers the scroll until after the current layout pass. Example: a bottom
            // going from 1000 to 1200 gives delta -200; with scrollOffset -50 the view scrolls by
            // -50, and with -300 it scrolls by -200.
            view.post {
                if (delta <= 0 && abs(scrollOffset.get()) < abs(delta)) {
                    view.scrollBy(0, scrollOffset.get())
                } else {
                    view.scrollBy(0, delta)
                }
            }
        }
    }
    /**
     * Lazy creation keeps one instance, so the same listener object that was added can later be
     * removed.
     */
    private val scrollListener by lazy { ScrollStateTracker(this) }

    /**
     * The qualifier picks the view model bound under this name for the rating screen.
     */
    private val qualifier = named("CV_CHAT_RATING")

    override val viewModel: MviViewModel<ChatRatingAction, ChatRatingViewState, ChatRatingEvent> by inject(qualifier)
    private val labels: LocalizedStrings by inject()
    private val buttonStyle by inject<BeaconColors>()

    init {
        // The keyboard listener is registered first, then labels and button colours, then the
        // click and text listeners.
        registerKeyboardListener()
        bindViews()
        bindListeners()
    }

    private fun requireContext(): Context = containerView.context

    private fun isInLandscape(): Boolean {
        // A context that is not an Activity is treated as portrait.
        val activity = requireContext() as? Activity
        return activity != null && activity.isLandscape()
    }

    private fun registerKeyboardListener() {
        (requireContext() as? Activity)?.let {
            KeyboardVisibilityEvent.setEventListener(
                it,
                object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isKeyboardOpened: Boolean) {
                        // In portrait, keyboard visibility leaves the scene alone.
                        if (!isInLandscape()) return
                        val currentState = containerView.currentState
                        when {
                            // An opening keyboard moves the portrait feedback state to its
                            // landscape layout, and a closing keyboard moves it back; any other
                            // state is left unchanged.
                            isKeyboardOpened && currentState == STATE_RATE_ADD_FEEDBACK -> containerView.transitionToState(
                                STATE_RATE_ADD_FEEDBACK_LANDSCAPE
                            )
                            !isKeyboardOpened && currentState == STATE_RATE_ADD_FEEDBACK_LANDSCAPE -> containerView.transitionToState(
                                STATE_RATE_ADD_FEEDBACK
                            )
                            else -> {
                            }
                        }
                    }
                }
            )
        }
    }

    private fun bindListeners() = with(containerView) {
        findViewById<LottieAnimationView>(R.id.positiveRating).setOnClickListener { requestPositiveRating() }
        findViewById<LottieAnimationView>(R.id.neutralRating).setOnClickListener { requestNeutralRating() }
        findViewById<LottieAnimationView>(R.id.negativeRating).setOnClickListener { requestNegativeRating() }
        // The read-only copy stays disabled until showFeedbackCollapsed enables it, so tapping it
        // cannot request expansion too early.
        findViewById<TextView>(R.id.ratingFeedbackReadOnly).isEnabled = false
        findViewById<TextView>(R.id.ratingFeedbackReadOnly).setOnClickListener { requestEditFeedback() }
        findViewById<EditText>(R.id.ratingFeedbackEditMode).setOnClickListener {
            // Taps only matter in landscape while the portrait feedback layout is shown; they
            // switch to the landscape layout and open the keyboard with the cursor at the end.
            if (isInLandscape() && currentState == STATE_RATE_ADD_FEEDBACK) {
                transitionToState(STATE_RATE_ADD_FEEDBACK_LANDSCAPE)
                with(it as EditText) {
                    requestFocusAndShowKeyboard()
                    moveCursorToEnd()
                }
            }
        }

        findViewById<Button>(R.id.btnNoThanks).setOnClickListener { requestSkipRating() }
        findViewById<Button>(R.id.btnDone).setOnClickListener { submitFeedback() }
        findViewById<Button>(R.id.ratingConfirmationButton).setOnClickListener { requestConfirmation() }
        // The read-only copy mirrors every edit, so the collapsed view shows the same text, and
        // each change is also sent to the view model.
        findViewById<EditText>(R.id.ratingFeedbackEditMode).addAfterTextChangedListener { text ->
            findViewById<TextView>(R.id.ratingFeedbackReadOnly).text = text
            viewModel.interpret(ChatRatingAction.FeedbackTextChanged(text.toString()))
        }
    }

    private fun requestEditFeedback() {
        viewModel.interpret(ChatRatingAction.FeedbackExpanded)
    }

    private fun requestConfirmation() {
        viewModel.interpret(ChatRatingAction.Close)
    }

    /**
     * Focuses the editor and opens the keyboard with the cursor at the end.
     */
    private fun focusFeedbackEditor() {
        val ratingFeedbackEditMode = containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)
        ratingFeedbackEditMode.requestFocusAndShowKeyboard()
        ratingFeedbackEditMode.moveCursorToEnd()
    }

    private fun requestNegativeRating() {
        viewModel.interpret(ChatRatingAction.NegativeSelected)
    }

    private fun requestNeutralRating() {
        viewModel.interpret(ChatRatingAction.NeutralSelected)
    }

    private fun requestPositiveRating() {
        viewModel.interpret(ChatRatingAction.PositiveSelected)
    }

    private fun requestSkipRating() {
        viewModel.interpret(ChatRatingAction.SkipRating)
    }

    /**
     * Unlike the confirmation button, which sends Close, this public entry point sends
     * SendFeedback.
     */
    fun requestClose() {
        viewModel.interpret(ChatRatingAction.SendFeedback)
    }

    private fun submitFeedback() {
        val ratingFeedbackEditMode = containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)
        // The keyboard is hidden before the text is read and sent with SendRating.
        ratingFeedbackEditMode.hideKeyboard()
        viewModel.interpret(
            ChatRatingAction.SendRating(ratingFeedbackEditMode.text.toString())
        )
    }

    /**
     * Both the portrait and landscape add-feedback states count, so behaviour does not change with
     * orientation.
     */
    private fun isFeedbackState(currentStateId: Int) = (currentStateId == STATE_RATE_ADD_FEEDBACK || currentStateId == STATE_RATE_ADD_FEEDBACK_LANDSCAPE)

    /**
     * Each select method turns one icon on and the other two off, so exactly one rating appears
     * chosen.
     */
    private fun selectNegativeRating() = with(containerView) {
        findViewById<LottieAnimationView>(R.id.positiveRating).setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        findViewById<LottieAnimationView>(R.id.neutralRating).setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        findViewById<LottieAnimationView>(R.id.negativeRating).setImageResource(R.drawable.hs_beacon_ic_rating_negative_on)
    }

    private fun selectNeutralRating() = with(containerView) {
        findViewById<LottieAnimationView>(R.id.positiveRating).setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
        findViewById<LottieAnimationView>(R.id.neutralRating).setImageResource(R.drawable.hs_beacon_ic_rating_neutral_on)
        findViewById<LottieAnimationView>(R.id.negativeRating).setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun selectPositiveRating() = with(containerView) {
        findViewById<LottieAnimationView>(R.id.positiveRating).setImageResource(R.drawable.hs_beacon_ic_rating_positive_on)
        findViewById<LottieAnimationView>(R.id.neutralRating).setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
        findViewById<LottieAnimationView>(R.id.negativeRating).setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
    }

    private fun emitRatingEvent(output: ChatRatingOutput) {
        // Both listeners are detached before publishing, so no later motion or scroll callbacks
        // reach the view model once the rating is closed.
        containerView.removeTransitionListener(transitionListener)
        setScrollTrackingEnabled(false)
        events.value = output
    }

    private fun setTransitionEnabled(isEnabled: Boolean) {
        containerView.getTransition(TRANSITION_RATE_CHAT_ADD_FEEDBACK).setEnable(isEnabled)
    }

    /**
     * Adds or removes the listeners that keep the chat history in place while its size changes.
     */
    private fun setScrollTrackingEnabled(isEnabled: Boolean) {
        // Both listeners go on the chat history list, so the layout and scroll callbacks share the
        // same scrollOffset.
        val chatHistoryRecycler = containerView.findViewById<RecyclerView>(R.id.chatHistoryRecycler)
        if (isEnabled) {
            chatHistoryRecycler.addOnLayoutChangeListener(layoutChangeListener)
            chatHistoryRecycler.addOnScrollListener(scrollListener)
        } else {
            chatHistoryRecycler.removeOnLayoutChangeListener(layoutChangeListener)
            chatHistoryRecycler.removeOnScrollListener(scrollListener)
        }
    }

    private fun showRatingSkipped() {
        containerView.transitionToState(STATE_RATE_SKIPPED)
    }

    private fun showRatingSent() {
        containerView.transitionToState(STATE_RATE_SENT)
    }

    private fun showFeedbackCollapsed() {
        // Enabling the read-only copy lets a tap on it request FeedbackExpanded again.
        containerView.findViewById<TextView>(R.id.ratingFeedbackReadOnly).isEnabled = true
        containerView.transitionToState(STATE_RATE_SELECTED)
    }

    private fun showDiscardChangesDialog() {
        val builder = AlertDialog.Builder(containerView.context)

        with(builder) {
            setTitle(R.string.hs_beacon_chat_rating_discard_changes_message)
            // Confirming sends SkipFeedback, while the negative button only dismisses the dialog
            // and leaves the state untouched.
            setPositiveButton(R.string.hs_beacon_chat_rating_discard_changes_button_positive) { _, _ ->
                viewModel.interpret(ChatRatingAction.SkipFeedback)
            }
            setNegativeButton(R.string.hs_beacon_chat_rating_discard_changes_button_negative) { dialog, _ ->
                dialog.dismiss()
            }
            show()
        }
    }

    fun saveViewState(bundle: Bundle) {
        // Saving and restoring are delegated to the view model; a restore can lead to a Restore
        // event, which reattaches the transition listener.
        viewModel.saveViewState(bundle)
    }

    fun restoreViewState(bundle: Bundle) {
        viewModel.restoreViewState(bundle)
    }

    override fun reactTo(event: ChatRatingEvent) {
        when (event) {
            is ChatRatingEvent.Close -> emitRatingEvent(event.output)
            is ChatRatingEvent.Restore -> observeTransitionChanges()
            is ChatRatingEvent.Dismiss -> {
                showDiscardChangesDialog()
            }
        }
    }

    override fun render(state: ChatRatingViewState) {
        // State is bound on every render before the status is handled, so IDLE still updates
        // icons, agent and counter.
        bindState(state)
        when (state.status) {
            ChatRatingStatus.IDLE -> Unit
            ChatRatingStatus.RATING -> startRatingFlow()
            ChatRatingStatus.ADDING_FEEDBACK_COLLAPSED -> showFeedbackCollapsed()
            ChatRatingStatus.ADDING_FEEDBACK_EXPANDED -> showFeedbackExpanded()
            ChatRatingStatus.RATING_SENT -> showRatingSent()
            ChatRatingStatus.RATING_SKIPPED -> showRatingSkipped()
        }
    }

    private fun startRatingFlow() {
        // The listener is attached first so that completions of the coming transitions are seen;
        // the layout then jumps to the chat-ended state, selects the rate transition and animates
        // to its end.
        observeTransitionChanges()
        setScrollTrackingEnabled(true)
        sceneDelegate.onRatingStarted()
        containerView.transitionToState(STATE_CHAT_ENDED_RATE)
        containerView.setTransition(TRANSITION_RATE_CHAT)
        containerView.transitionToEnd()
    }

    private fun observeTransitionChanges() {
        Timber.tag("RatingMotion").d("observeTransitionChanges")
        containerView.addTransitionListener(transitionListener)
    }

    private fun showFeedbackExpanded() {
        // Scroll tracking stops while feedback is expanded, and the feedback transition is enabled
        // before moving so that the target state can be reached.
        setScrollTrackingEnabled(false)
        setTransitionEnabled(true)
        containerView.transitionToState(STATE_RATE_ADD_FEEDBACK)
    }

    private fun bindFeedbackState(state: ChatRatingViewState) = with(containerView) {
        findViewById<Button>(R.id.btnDone).isEnabled = state.submitButtonEnabled
        findViewById<TextView>(R.id.ratingFeedbackCharCount).let {
            it.text = state.remainingFeedbackChars.toString()
            // feedbackCharCountColor is used as a colour resource id and resolved through the
            // view's context.
            it.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(it.context, state.feedbackCharCountColor))

            if (state.showFeedbackWarning) {
                // Fading in only from INVISIBLE stops repeated renders from restarting the
                // animation; fadeOut runs on every render without a warning.
                if (it.visibility == View.INVISIBLE) {
                    it.fadeIn()
                }
            } else {
                it.fadeOut(hideAfter = true)
            }
        }
    }

    private fun bindAssignedAgent(state: ChatRatingViewState) = with(containerView) {
        // With no assigned agent, the avatar and title keep whatever they showed before.
        state.assignedAgent?.let {
            findViewById<AvatarView>(R.id.chatRatingAssignedAgent).renderAvatarOrInitials(it.avatarUrl, it.initials)
            findViewById<TextView>(R.id.ratingViewTitle).text = labels.chatRatingMessage(it.name)
        }
    }

    private fun bindState(state: ChatRatingViewState) {
        bindRatingIcons(state)
        bindAssignedAgent(state)
        bindFeedbackState(state)
    }

    private fun bindRatingIcons(state: ChatRatingViewState) {
        when (state.rating) {
            ChatRatingViewState.RatingType.POSITIVE -> selectPositiveRating()
            ChatRatingViewState.RatingType.NEUTRAL -> selectNeutralRating()
            ChatRatingViewState.RatingType.NEGATIVE -> selectNegativeRating()
            null -> {
                // Do nothing
            }
        }
    }

    private fun tintButtons() = with(containerView) {
        findViewById<Button>(R.id.btnDone).applyButtonColors(buttonStyle)
        findViewById<Button>(R.id.ratingConfirmationButton).applyButtonColors(buttonStyle)
    }

    private fun bindLabels() = with(containerView) {
        labels.run {
            findViewById<TextView>(R.id.ratingFeedbackReadOnly).hint = chatRatingCommentsPlaceholder()
            findViewById<EditText>(R.id.ratingFeedbackEditMode).hint = chatRatingCommentsPlaceholder()

            findViewById<Button>(R.id.btnNoThanks).text = chatRatingSkipButton()
            findViewById<Button>(R.id.btnDone).text = chatRatingButton()

            findViewById<TextView>(R.id.ratingConfirmationTitle).text = chatEndCalloutHeading()
            findViewById<TextView>(R.id.ratingConfirmationMessage).text = chatEndCalloutMessage()
            findViewById<Button>(R.id.ratingConfirmationButton).text = chatEndCalloutLink()
        }
    }

    private fun bindViews() {
        bindLabels()
        tintButtons()
    }

    /**
     * The keyboard is hidden and the cursor moved to the start, so a collapsed field shows the
     * beginning of the text.
     */
    private fun clearFeedbackEditMode() = with(containerView.findViewById<EditText>(R.id.ratingFeedbackEditMode)) {
        hideKeyboard()
        moveCursorToStart()
    }

    fun setAssignedAgent(assignedAgent: ChatAuthor) {
        // Sending Rating with the agent is how the rating flow begins from outside.
        viewModel.interpret(ChatRatingAction.Rating(assignedAgent))
    }
}
