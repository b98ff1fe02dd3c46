/*
 * Shows a customer's non-image attachment as a named file row. bind sets the name and then takes
 * either the failed path, which routes taps to the upload-failure listener and shows an error
 * line, or the default path, which opens the file. Holders are recycled, so each path overwrites
 * everything the other sets: click listeners, text color, status text visibility, margin and
 * bubble drawable.
 */
package chat.view

import android.view.View
import androidx.core.content.ContextCompat
import app.di.KoinScope
import app.ui.LocalizedStrings
import app.ui.Throttle
import app.ui.hide
import app.ui.show
import chat.event.ChatAttachmentEvent
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_customer_attachment_generic.*
import org.koin.core.component.inject

internal class CustomerFileViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (ChatAttachmentEvent) -> Unit,
    private val attachmentUploadFailsListener: (ChatAttachmentEvent) -> Unit,
    private val throttler: Throttle = Throttle()
) : ChatItemViewHolder<ChatAttachmentEvent>(containerView), KoinScope, LayoutContainer {

    /**
     * The by inject() delegate resolves lazily, so the strings are fetched on first use in
     * bindStatusText.
     */
    private val strings: LocalizedStrings by inject()

    override fun bind(item: ChatAttachmentEvent) {
        containerView.attachmentName.text = item.name

        // Only FAILED gets the error state. Every other status is shown as a normal attachment.
        when (item.status) {
            ChatEventStatus.FAILED -> bindFailedAttachment(item)
            else -> bindDefaultAttachment(item)
        }
    }

    private fun bindFailedAttachment(mediaUi: ChatAttachmentEvent) {
        // The click goes on the whole root container here, and on the name in place of its normal
        // state's listener; the normal state clears this root listener.
        containerView.chatItemRootContainer.setOnClickListener { onFailedAttachmentClick(mediaUi, it) }
        // The name's listener replaces the open-attachment listener that the default state sets,
        // so in this state no tap opens the file.
        containerView.attachmentName.setOnClickListener { onFailedAttachmentClick(mediaUi, it) }

        // The name text is recolored here because the default state's link color would otherwise
        // stay on a recycled view.
        containerView.attachmentName.setTextColor(ContextCompat.getColor(
            containerView.chatItemRootContainer.context, R.color.hs_beacon_chat_end_text_header_color))

        // The error text is shown here, and bindDefaultAttachment hides it again when the view is
        // rebound to a non-failed event.
        bindStatusText()
        applyFailedBubbleStyle(mediaUi)
    }

    private fun bindDefaultAttachment(mediaUi: ChatAttachmentEvent) {
        // Hides the error line that a recycled failed-state view may still be showing.
        containerView.chatItemStatusText.hide()
        // Clears the root listener from the failed state so that a tap outside the name does
        // nothing.
        containerView.chatItemRootContainer.setOnClickListener(null)
        containerView.attachmentName.setOnClickListener { onAttachmentClicked(mediaUi, it) }
        containerView.attachmentName.setTextColor(ContextCompat.getColor(
            containerView.chatItemRootContainer.context, R.color.hs_beacon_text_link_color))

        bindNormalAttachment(mediaUi)
    }

    /**
     * Calls the listener directly, with no throttling, unlike opening an attachment.
     */
    private fun onFailedAttachmentClick(mediaUi: ChatAttachmentEvent, view: View) {
        attachmentUploadFailsListener(mediaUi)
    }

    private fun onAttachmentClicked(mediaUi: ChatAttachmentEvent, view: View) {
        // The default Throttle instance is created per holder, so throttling applies to this row
        // only.
        throttler.runThrottled { onOpenAttachment.invoke(mediaUi) }
    }

    /**
     * A grouped item gets the small margin and the normal bubble. The first item from an author
     * gets the large margin and the initial bubble.
     */
    private fun bindNormalAttachment(mediaUi: ChatAttachmentEvent) {
        setupViewDependingOnPreviousMessage(
            containerView.chatItemRootContainer,
            mediaUi.isGroupedWithPrevious,
            onSmallMargin = {
                containerView.chatItemBubble.background = ContextCompat.getDrawable(
                    containerView.chatItemRootContainer.context, R.drawable.hs_beacon_customer_chat_normal_bubble_bg)
            },
            onLargeMargin = {
                containerView.chatItemBubble.background = ContextCompat.getDrawable(
                    containerView.chatItemRootContainer.context, R.drawable.hs_beacon_customer_chat_initial_bubble_bg)
            }
        )
    }

    private fun bindStatusText() {
        // The error text comes from the injected localized strings, not from the event.
        containerView.chatItemStatusText.text = strings.attachmentUploadErrorMessage()
        containerView.chatItemStatusText.show()
    }

    /**
     * Uses the same grouping rule as bindNormalAttachment but swaps in the failed bubble
     * drawables.
     */
    private fun applyFailedBubbleStyle(mediaUi: ChatAttachmentEvent) {
        setupViewDependingOnPreviousMessage(
            containerView.chatItemRootContainer,
            mediaUi.isGroupedWithPrevious,
            onSmallMargin = {
                containerView.chatItemBubble.background = ContextCompat.getDrawable(
                    containerView.chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                )
            },
            onLargeMargin = {
                containerView.chatItemBubble.background = ContextCompat.getDrawable(
                    containerView.chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                )
            }
        )
    }
}
