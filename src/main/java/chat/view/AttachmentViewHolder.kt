/*
 * Binds one attachment row in a chat list: the file name becomes a throttled link that passes the
 * event to the caller, the download status swaps the icon for a loader, and the bubble background
 * and author avatar follow whether the row is grouped with the previous message.
 */
package chat.view

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.di.KoinScope
import app.ui.Throttle
import app.ui.hide
import app.ui.show
import chat.event.ChatAttachmentEvent
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class AttachmentViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (ChatAttachmentEvent) -> Unit,
    private val throttler: Throttle = Throttle()
) : ChatItemViewHolder<ChatAttachmentEvent>(containerView), KoinScope, LayoutContainer {

    override fun bind(item: ChatAttachmentEvent) {
        attachmentName.text = item.name
        // The listener is replaced on every bind so a click opens the item bound last, and each
        // click goes through the throttler first.
        attachmentName.setOnClickListener {
            throttler.runThrottled { onOpenAttachment.invoke(item) }
        }

        renderStatus(item.attachmentStatus)
        bindAuthor(item)
    }

    private fun renderStatus(status: ChatAttachmentStatus?) {
        // Any status other than Downloading, including null, falls to the idle state with the name
        // enabled and the icon shown.
        when (status) {
            ChatAttachmentStatus.Downloading -> showDownloadingState()
            else -> showIdleState()
        }
    }

    private fun bindAuthor(item: ChatAttachmentEvent) {

        // Grouped rows hide the avatar and get a middle or normal bubble; otherwise the row gets
        // the initial bubble and shows the author's avatar URL or initials.
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            item.isGroupedWithPrevious,
            onSmallMargin = {
                // More from the same author follows (showBorderedImage): middle bubble; else normal.
                updateBubble(item.showBorderedImage)
            },
            onLargeMargin = {

                chatItemBubble.background = ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                )

                chatItemAuthorAvatar.renderAvatarOrInitials(
                    item.author.avatarUrl,
                    item.author.initials
                )

                chatItemAuthorAvatar.show()
            }
        )
    }

    private fun updateBubble(isMiddleBubble: Boolean) {
        chatItemAuthorAvatar.hide()
        // For example, showBorderedImage true gives the middle bubble and false the normal one.
        val bubbleBackground = if (isMiddleBubble) {
            R.drawable.hs_beacon_agent_chat_middle_bubble_bg
        } else {
            R.drawable.hs_beacon_agent_chat_normal_bubble_bg
        }
        chatItemBubble.background = ContextCompat.getDrawable(chatItemRootContainer.context, bubbleBackground)
    }

    private fun showIdleState() {
        attachmentName.isEnabled = true
        attachmentIcon.show()
        downloadingAttachmentLoader.hide()
    }

    private fun showDownloadingState() {
        // A disabled view does not handle clicks, so the name cannot reopen the attachment while
        // it downloads.
        attachmentName.isEnabled = false
        attachmentIcon.hide()
        downloadingAttachmentLoader.show()
    }

    // Views are looked up from the container on every access.
    private val attachmentName: AppCompatTextView
        get() = containerView.findViewById(R.id.attachmentName)

    private val attachmentIcon: View
        get() = containerView.findViewById(R.id.attachmentIcon)

    private val downloadingAttachmentLoader: View
        get() = containerView.findViewById(R.id.downloadingAttachmentLoader)

    private val chatItemAuthorAvatar: AvatarView
        get() = containerView.findViewById(R.id.chatItemAuthorAvatar)

    private val chatItemBubble: FrameLayout
        get() = containerView.findViewById(R.id.chatItemBubble)

    /**
     * The root container also supplies the context used to load the bubble drawables.
     */
    private val chatItemRootContainer: RelativeLayout
        get() = containerView.findViewById(R.id.chatItemRootContainer)
}
