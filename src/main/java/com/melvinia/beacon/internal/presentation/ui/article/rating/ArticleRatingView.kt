/*
 * A thumbs-up and thumbs-down rating bar in which each button is pressed and held to drive a
 * Lottie animation. TouchHandler turns raw touches into play requests on a RatingAnimation, and
 * RatingAnimation watches animation updates to raise callbacks. The view wires those callbacks in
 * init to fade the buttons, open the escalation sheet and finish a deferred dismiss. bind must run
 * before any rating finishes, because showEscalationOptions reads clickHandlers and docsOnly,
 * which are set only there. A dismiss asked for while either animation runs is held in
 * dismissPending and dismissCallback until an animation end consumes it.
 */
package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import app.di.KoinScope
import app.ui.escalation.EscalationBottomSheet
import app.ui.animateButtonDelayed
import app.ui.animateThanksIn
import app.ui.fadeIn
import app.ui.fadeOut
import app.ui.hide
import app.ui.hideInstantly
import app.ui.show
import app.ui.LocalizedStrings

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.melvinia.beacon.ui.R

import kotlin.properties.Delegates

import org.koin.core.component.inject

internal class ArticleRatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinScope {

    /**
     * Set by dismiss while animating and cleared only by bind, so it survives reset.
     */
    private var dismissPending: Boolean = false
    /**
     * These keep the fade-out animators started when a rewind ends, so reset can cancel them.
     */
    private var positiveAnimator: ViewPropertyAnimator? = null
    private var negativeAnimator: ViewPropertyAnimator? = null

    private val stringResolver by inject<LocalizedStrings>()

    /**
     * These four values are read from integer resources once, on first use, and widened to Long.
     */
    private val thanksFeedbackAnimOutDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out).toLong()
    }

    private val thanksFeedbackAnimOutDuration by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out).toLong()
    }

    private val thanksFeedbackAnimInDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in).toLong()
    }

    private val revertAnimInDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in).toLong()
    }

    init {
        // Inflating with this view as parent is what lets every later findViewById locate the
        // child views.
        View.inflate(context, R.layout.hs_beacon_view_article_rating_bar, this)

        val positiveRatingAnim = findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation)
            .run(::RatingAnimation)
            .apply {
                onRewindFinished = {
                    positiveAnimator = findViewById<ImageView>(R.id.btnPositiveRating)
                        .fadeOut(hideAfter = true)
                }
                // The fade-in delay scales with how far past the hold point the rewind began. For
                // example, with a ratio of 1.25 the delay is 1.25 × revertAnimInDelay.
                onProgressChanged = { progressRatio ->
                    findViewById<ImageView>(R.id.btnPositiveRating)
                        .fadeIn(startDelay = (revertAnimInDelay * progressRatio).toLong())
                }
                // A dismiss that was requested during the positive animation runs here, once
                // playback or its rewind completes.
                onPlayFinished = {
                    if (dismissPending) {
                        hideWithCallback(dismissCallback)
                    }
                }
                // This copies the lambda assigned just above, so rewinding the positive animation
                // also completes a pending dismiss.
                onReverseFinished = onPlayFinished
            }

        val negativeRatintAnim = findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation)
            .run(::RatingAnimation)
            .apply {
                onRewindFinished = {
                    negativeAnimator = findViewById<ImageView>(R.id.btnNegativeRating)
                        .fadeOut(hideAfter = true)
                }
                onProgressChanged = { progressRatio ->
                    findViewById<ImageView>(R.id.btnNegativeRating)
                        .fadeIn(startDelay = (revertAnimInDelay * progressRatio).toLong())
                }
                // Only a finished negative rating opens the escalation options, and it does so
                // before any pending dismiss fades the view.
                onPlayFinished = {
                    showEscalationOptions()
                    if (dismissPending) hideWithCallback(dismissCallback)
                }
                onReverseFinished = { if (dismissPending) hideWithCallback(dismissCallback) }
            }

        findViewById<ImageView>(R.id.btnPositiveRating).setOnTouchListener(TouchHandler(positiveRatingAnim))

        findViewById<ImageView>(R.id.btnNegativeRating).setOnTouchListener(TouchHandler(negativeRatintAnim))
    }

    private fun showEscalationOptions() {
        // When docsOnly is true, no sheet is shown and the view stays as it is. Otherwise the view
        // is hidden both right after presenting and again when the sheet closes.
        if (!docsOnly) {
            EscalationBottomSheet(context).present(
                onSearchClick = clickHandlers.onSearchClick,
                onTalkClick = clickHandlers.onTalkClick,
                onDismiss = { hideInstantly() }
            )
            hideInstantly()
        }
    }

    private lateinit var clickHandlers: ClickHandlers
    /**
     * Reading this before bind throws IllegalStateException, and reading clickHandlers before bind
     * throws UninitializedPropertyAccessException.
     */
    private var docsOnly: Boolean by Delegates.notNull()

    private var dismissCallback: (() -> Unit)? = null

    fun dismiss(onDismissFinished: () -> Unit) {
        // During an animation, hiding is deferred so the animation can finish. The end of either
        // animation, forward or rewound, consumes the pending dismiss.
        if (isRatingAnimating()) {
            dismissPending = true
            // A later call replaces an earlier pending callback, and reset clears it. Otherwise
            // the fade starts at once with this callback.
            dismissCallback = onDismissFinished
        } else {
            hideWithCallback(onDismissFinished)
        }
    }

    /**
     * Android calls this only when the view is inflated from XML, so a view built in code gets its
     * texts only if updateTexts runs some other way.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        updateTexts()
    }

    private fun hideWithCallback(callback: (() -> Unit)?) {
        // The whole view fades with the configured duration and delay. The callback may be null
        // when dismissCallback was cleared by reset.
        val delay = thanksFeedbackAnimOutDelay
        fadeOut(thanksFeedbackAnimOutDuration, delay, onEnd = callback)
    }

    private fun updateTexts() {
        findViewById<TextView>(R.id.ratingBarText).apply {
            text = stringResolver.escalationQuestionFeedback()
        }
        findViewById<Button>(R.id.hs_beacon_feedbackText).apply {
            text = stringResolver.escalationThanksFeedback()
        }
    }

    /**
     * A dismiss is deferred if either button's animation is running.
     */
    private fun isRatingAnimating() =
        findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).isAnimating ||
                findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).isAnimating

    /**
     * Touches on the space over the animation go to the container's onTouchEvent and are always
     * reported as consumed.
     */
    fun forwardTouchesTo(container: ViewGroup) {
        findViewById<Space>(R.id.animationSpace)
            .setOnTouchListener({ _, event ->
                container.onTouchEvent(event)
                true
            })
    }

    /**
     * Stores the handlers, drops any pending dismiss and restores the initial layout before wiring
     * each button's click to its handler.
     */
    fun bind(docsOnly: Boolean, clickHandlers: ClickHandlers) {
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers
        dismissPending = false
        reset()

        findViewById<ImageView>(R.id.btnPositiveRating)
            .animateButtonDelayed(onClick = { clickHandlers.positiveClick(it) })
        findViewById<ImageView>(R.id.btnNegativeRating)
            .animateButtonDelayed(onClick = { clickHandlers.negativeClick(it) })
        hide()
    }

    /**
     * Cancels both Lottie animations and both fade animators first, so no late callback changes
     * the views after they are restored. It then hides the content and buttons and shows the view
     * and the content group again.
     */
    fun reset() {
        dismissCallback = null
        findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).cancelAnimation()
        negativeAnimator?.cancel()
        positiveAnimator?.cancel()
        findViewById<Group>(R.id.ratingViewContent).hide()
        findViewById<ImageView>(R.id.btnPositiveRating).hide()
        findViewById<ImageView>(R.id.btnNegativeRating).hide()
        findViewById<View>(R.id.escalationFeedbackThanks).hideInstantly()
        show()
        findViewById<Group>(R.id.ratingViewContent).show()
        findViewById<View>(R.id.escalationFeedbackThanks).visibility = View.VISIBLE
    }

    /**
     * Returns this view so calls can be chained, and animates the thanks view in over the content
     * group after the configured delay.
     */
    fun showThanks(): ArticleRatingView = also {
        findViewById<View>(R.id.escalationFeedbackThanks)
            .animateThanksIn(findViewById<Group>(R.id.ratingViewContent), true, thanksFeedbackAnimInDelay)
    }

    /**
     * Wraps one Lottie view. playToThreshold plays from 0 to 0.4, and while a finger is down,
     * reaching 0.4 starts an endless back-and-forth loop over 0.4 to 0.55. playForward then runs
     * on to 1, and playReverse runs back to 0 from wherever the animation is.
     */
    private class RatingAnimation(private val animationView: LottieAnimationView) {

        private companion object {
            private val progressRange = 0.4f..0.55f
        }

        var onRewindFinished: () -> Unit = {}
        var onProgressChanged: (progress: Float) -> Unit = {}
        var onPlayFinished: () -> Unit = {}
        var onReverseFinished: () -> Unit = {}
        private var thresholdReached: Boolean = false
        var repeatEnabled: Boolean = false

        init {
            animationView.addAnimatorUpdateListener({ animator ->
                onAnimationUpdate(animator)
            })
        }

        private fun onAnimationUpdate(animator: ValueAnimator) {
            // Progress is rounded to two decimals so that the equality test against 0.4 can match.
            // For example, 0.4012 becomes 40.12, rounds to 40, and gives 0.4.
            val currentProgress = Math.rint((progress * 100f).toDouble()).toFloat() / 100f
            when {
                animator.animatedFraction == 0f -> {
                    thresholdReached = false
                    onRewindFinished()
                }
                // A fraction of 1 also occurs at the end of a reverse play, so isAtEnd limits the
                // finish callback to forward plays that reached full progress; the end of a rewind
                // (not a bounce of the hold loop) reports its own finish.
                animator.animatedFraction == 1f ->
                    if (isAtEnd) onPlayFinished() else if (isReversing && animationView.repeatCount == 0) onReverseFinished()
                // While the finger is down, arriving at 0.4 switches to the hold loop, and
                // startRepeating ignores repeat arrivals once the loop is infinite.
                repeatEnabled -> {
                    if (currentProgress == progressRange.start) startRepeating()
                }
                // During a rewind, the first update reports the ratio once. For example, reversing
                // from 0.5 reports 0.5 / 0.4 = 1.25, and reversing from 0.2 reports 0.5.
                isReversing && !thresholdReached -> {
                    thresholdReached = true
                    onProgressChanged(progressRatio)
                }
            }
        }

        fun playForward() {
            animationView.apply {
                repeatCount = 0
                speed = 1f
                // Starting from the current progress lets a release continue from the hold point
                // instead of restarting at 0.
                setMinAndMaxProgress(progress, 1f)
            }.playAnimation()
        }

        val progress: Float
            get() = animationView.progress

        val progressRatio: Float
            get() = progress / progressRange.start

        val isAtEnd: Boolean
            get() = !isReversing && progress == 1f

        val isReversing: Boolean
            get() = animationView.speed < 0

        fun playToThreshold() {
            animationView.apply {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(0f, progressRange.start)
            }.playAnimation()
        }

        fun startRepeating() {
            // The check stops each update at 0.4 from restarting a loop that is already running.
            if (repeatEnabled && animationView.repeatCount != LottieDrawable.INFINITE) {
                animationView.apply {
                    repeatMode = LottieDrawable.REVERSE
                    repeatCount = LottieDrawable.INFINITE
                    speed = 1f
                    setMinAndMaxProgress(progressRange.start, progressRange.endInclusive)
                }.playAnimation()
            }
        }

        fun playReverse() {
            animationView.apply {
                repeatCount = 0
                speed = -1f
                // Playing at speed -1 between 0 and the current progress runs the animation back
                // down to 0 from where it stands.
                setMinAndMaxProgress(0f, progress)
            }.playAnimation()
        }
    }

    /**
     * A press starts a 400 ms hold timer. Releasing without having moved plays forward and clicks,
     * while moving 100 or more pixels on either axis, or a cancel, aborts the press and rewinds
     * any started hold.
     */
    private class TouchHandler(private val animation: RatingAnimation) : View.OnTouchListener {

        private companion object {
            private const val MAX_MOVE_DISTANCE = 100f
            private const val HOLD_DELAY_MS = 400L
        }

        private var downX: Float = 0f
        private var downY: Float = 0f
        private var pressed: Boolean = false
        private var clickPending: Boolean = false
        private var holdTriggered: Boolean = false
        /**
         * Handler() binds to the looper of the constructing thread, which is the UI thread here
         * since views are built there.
         */
        private val handler: Handler = Handler()

        /**
         * Clearing clickPending means the following ACTION_UP neither plays forward nor clicks.
         */
        private fun falsePressed() {
            clickPending = false
            pressed(false)

            if (holdTriggered) {
                holdTriggered = false
                animation.playReverse()
            }
        }

        private fun handleCallback() {
            // The timer is not removed on release, so this check makes a tap shorter than 400 ms
            // skip the hold animation.
            if (pressed) {
                holdTriggered = true
                animation.playToThreshold()
            }
        }

        private fun pressed(value: Boolean) {
            pressed = value
            // Tying repeatEnabled to the finger means releasing stops the hold loop from being
            // started.
            animation.repeatEnabled = value
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    pressed(true)
                    clickPending = true
                    // A hold callback left from an earlier press is removed, so only this press's
                    // own delay can start the hold animation.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({ handleCallback() }, HOLD_DELAY_MS)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    pressed(false)
                    // A quick tap and a completed hold both reach this point, and either one plays
                    // forward from the current progress before performing the click.
                    if (clickPending) {
                        animation.playForward()
                        v.performClick()
                    }
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val moveDownX = Math.abs(event.x - downX)
                    val moveDownY = Math.abs(event.y - downY)
                    if (moveDownX >= MAX_MOVE_DISTANCE || moveDownY >= MAX_MOVE_DISTANCE) {
                        falsePressed()
                        return true
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    falsePressed()
                    return true
                }
                else -> return true
            }
            // A move that stays within the distance limit falls through to this line and is still
            // consumed.
            return true
        }
    }

    data class ClickHandlers(
        val positiveClick: (View) -> Unit,
        val negativeClick: (View) -> Unit,
        val onSearchClick: (View) -> Unit,
        val onTalkClick: (View) -> Unit
    ) {
        /**
         * The string names the instance RatingViewClicks and lists the four lambdas.
         */
        override fun toString(): String =
            "RatingViewClicks(positiveClick=" + positiveClick + ", negativeClick=" + negativeClick +
                    ", onSearchClick=" + onSearchClick + ", onTalkClick=" + onTalkClick + ")"
    }
}
