package chat.view

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import app.ui2.hide
import app.ui2.makeInvisible
import app.ui2.setAnimatedDrawable
import app.ui2.setAnimating
import app.ui2.setMargins
import app.ui2.show
import chat.event.ChatAuthor
import chat.event.ChatMessageEvent
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

/**
 * Binds a chat message or typing indicator; views are reused by the list, so every bind must set
 * visibility and style for each branch.
 */
internal class ChatMessageViewHolder(override val containerView: View) :
    ChatItemViewHolder<ChatMessageEvent>(containerView),
    LayoutContainer {

    override fun bind(event: ChatMessageEvent) {
        // A typing event shows animated dots in place of text; the author and grouping are still
        // bound below.
        if (event.type() == ChatEventType.isTypingMessage) {
            showTypingIndicator()
        } else {
            showMessage(event.message())
        }
        bindAuthor(event.author())
        bindMessageActions(event)
    }

    private fun showTypingIndicator() {
        containerView.chatItemMessage.hide()
        containerView.chatItemLoadingDots.show()
        containerView.chatItemLoadingDots.setAnimatedDrawable(R.drawable.hs_beacon_loading_dots, true)
    }

    private fun showMessage(message: String) {
        // Dots stay in the layout but are not hidden here; the message view is shown over them.
        containerView.chatItemLoadingDots.setAnimating(true)
        containerView.chatItemMessage.show()
        containerView.chatItemMessage.text = message.linkifyWithoutFromHtml()
        // Without LinkMovementMethod the linkified spans render but taps on them do nothing.
        containerView.chatItemMessage.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindAuthor(author: ChatAuthor) {
        // When the name is not shown, the avatar gets an image URL with initials as fallback;
        // otherwise only initials are rendered.
        if (author.showName()) {
            bindAuthorName(author)
        } else {
            containerView.chatItemAuthorName.hide()
            containerView.chatItemAuthorAvatar.renderAvatarOrInitials(author.initials(), author.avatarUrl())
        }
    }

    private fun bindAuthorName(author: ChatAuthor) {
        val name = author.name()
        // A null or empty name hides the label so no blank line takes space.
        if (name.isNullOrEmpty()) {
            containerView.chatItemAuthorName.hide()
        } else {
            containerView.chatItemAuthorName.show()
            containerView.chatItemAuthorName.text = author.name()
        }
        containerView.chatItemAuthorAvatar.renderInitials(author.initials())
    }

    private fun bindMessageActions(event: ChatMessageEvent) {
        // A message from the same author as the previous one keeps the avatar and drops the top
        // margin so bubbles sit flush.
        if (event.isSameAuthorAsPrevious()) {
            containerView.chatItemAuthorAvatar.show()

            containerView.chatItemRootContainer.setMargins(
                top = 0
            )
        } else {
            setupViewDependingOnPreviousMessage(containerView.chatItemRootContainer, event.isLastOfGroup(),
                middleOfGroupAction = {
                    setMiddleBubbleStyle(event.isAgent())
                },
                otherwiseAction = {
                    setBubbleStyle(event.isAgent())
                })
        }
    }

    /**
     * Called from the adapter when this holder is recycled.
     */
    fun hideTypingIndicator() {
        chatItemLoadingDots.setAnimating(true)
    }

    private fun setBubbleStyle(isAgent: Boolean) {
        val drawableRes =
            if (isAgent) R.drawable.hs_beacon_agent_chat_initial_bubble_bg
            else R.drawable.hs_beacon_agent_chat_normal_bubble_bg

        containerView.chatItemBubble.background =
            ContextCompat.getDrawable(containerView.chatItemRootContainer.context, drawableRes)
        containerView.chatItemAuthorAvatar.show()
    }

    /**
     * Middle-of-group bubbles hide the name and make the avatar invisible rather than gone, so the
     * bubble keeps its indent.
     */
    private fun setMiddleBubbleStyle(isAgent: Boolean) {
        containerView.chatItemAuthorName.hide()
        containerView.chatItemAuthorAvatar.makeInvisible()

        val drawableRes =
            if (isAgent) R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            else R.drawable.hs_beacon_agent_chat_normal_bubble_bg

        containerView.chatItemBubble.background =
            ContextCompat.getDrawable(containerView.chatItemRootContainer.context, drawableRes)
    }
}
