/*
 * Binds one chat row for a text message the customer sent. bind puts the message text into the row
 * with tappable links, runs the shared grouping layout, and then branches on status. A failed
 * message gets an error label, a throttled resend tap on the whole row and a failed bubble. Any
 * other status hides the label, removes the tap and gets the normal bubble. In both branches
 * isGroupedWithPrevious picks the drawable: the normal variant when the message is grouped and the
 * initial variant otherwise.
 */
package chat.view

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.di.KoinScope
import app.ui.LocalizedStrings
import app.ui.Throttle
import app.ui.hide
import app.ui.show
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.ui.R
import chat.event.ChatMessageEvent
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.component.inject

/**
 * failsListener gets the event when a failed row is tapped, but only through the click throttle.
 */
internal class CustomerTextViewHolder(
    override val containerView: View,
    private val failsListener: (ChatMessageEvent) -> Unit
) : ChatItemViewHolder<ChatMessageEvent>(containerView), KoinScope, LayoutContainer {
    
    private val strings: LocalizedStrings by inject()
    /**
     * There is one throttle per holder, so every event this recycled holder binds shares it,
     * rather than each message having its own.
     */
    private val clickThrottle = Throttle(1000)
    
    override fun bind(event: ChatMessageEvent) {
        containerView.findViewById<AppCompatTextView>(R.id.chatItemMessage).text =
            event.message.linkifyWithoutFromHtml()
        // LinkMovementMethod makes the link spans from linkifyWithoutFromHtml respond to taps in
        // the text view.
        containerView.findViewById<AppCompatTextView>(R.id.chatItemMessage).movementMethod =
            LinkMovementMethod.getInstance()
        bindContent(event)
    }
    
    private fun bindContent(event: ChatMessageEvent) {
        // This runs before the status branch and passes no lambdas, so failed and normal messages
        // get the same grouping layout.
        setupViewDependingOnPreviousMessage(
            containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer),
            event.isGroupedWithPrevious
        )
        when (event.status) {
            ChatEventStatus.FAILED -> showFailedState(event)
            else -> styleNormalBubble(event.isGroupedWithPrevious)
        }
    }

    private fun showFailedState(event: ChatMessageEvent) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer)
            .setOnClickListener { onBubbleClick(event, it) }
        // The status text and this tap are set here and cleared again in styleNormalBubble, so a
        // recycled row never keeps an old failure label or resends an old message.
        containerView.findViewById<TextView>(R.id.chatItemStatusText).show()
        containerView.findViewById<TextView>(R.id.chatItemStatusText).text =
            strings.chatMessageFailedError()
        styleFailedBubble(event.isGroupedWithPrevious)
    }
    
    private fun onBubbleClick(event: ChatMessageEvent, view: View) {
        // The resend call goes through clickThrottle.runThrottled instead of running directly on
        // each tap.
        clickThrottle.runThrottled {
            failsListener(event)
        }
    }

    /**
     * A message grouped with the previous one gets the normal bubble, any other the
     * initial bubble that starts a group.
     */
    private fun styleNormalBubble(isGroupedWithPrevious: Boolean) {
        containerView.findViewById<TextView>(R.id.chatItemStatusText).hide()
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener(null)
        with(containerView.findViewById<FrameLayout>(R.id.chatItemBubble)) {
            background = if (isGroupedWithPrevious) {
                ContextCompat.getDrawable(
                    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                )
            } else {
                ContextCompat.getDrawable(
                    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_bg
                )
            }
        }
    }

    /**
     * This mirrors styleNormalBubble with the failed drawables. For example, a failed message
     * grouped with the previous one gets the normal failed background, and the first message of a
     * group gets the initial failed one. It leaves the label and the tap alone, since
     * showFailedState sets those.
     */
    private fun styleFailedBubble(isGroupedWithPrevious: Boolean) {
        with(containerView.findViewById<FrameLayout>(R.id.chatItemBubble)) {
            background = if (isGroupedWithPrevious) {
                ContextCompat.getDrawable(
                    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                )
            } else {
                ContextCompat.getDrawable(
                    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                )
            }
        }
    }

    companion object
}
