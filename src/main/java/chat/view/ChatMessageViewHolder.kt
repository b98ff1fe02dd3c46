/*
 * Binds one chat message event into its row. It shows either an animated typing indicator or
 * linkified message text, then the author's name and avatar, then a bubble background and top
 * margin chosen from the event's place in its group. Every view is looked up by id on the
 * container at each use. Because holders are reused, each branch of bind sets the state of both
 * the text and the dots, and the later styling step may override visibility that the author step
 * set.
 */
package chat.view

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ui.hide
import app.ui.makeInvisible
import app.ui.setAnimatedVector
import app.ui.stopAnimatedImage
import app.ui.setMargins
import app.ui.show
import chat.event.ChatAuthor
import chat.event.ChatMessageEvent
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class ChatMessageViewHolder(override val containerView: View) :
    ChatItemViewHolder<ChatMessageEvent>(containerView),
    LayoutContainer {

    override fun bind(event: ChatMessageEvent) {
        if (event.type == ChatEventType.isTypingMessage) {
            showTypingIndicator()
        } else {
            showMessage(event.message)
        }
        // Author binding must run before the action step so that setMiddleBubbleStyle can hide the
        // name and make the avatar invisible, and setBubbleStyle can show the avatar, after
        // bindAuthor has set them.
        bindAuthor(event.author)
        bindMessageActions(event)
    }

    private fun showTypingIndicator() {
        containerView.findViewById<TextView>(R.id.chatItemMessage).hide()
        containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).show()
        containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).setAnimatedVector(R.drawable.hs_beacon_loading_dots, true)
    }

    private fun showMessage(message: String) {
        containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).stopAnimatedImage(true)
        containerView.findViewById<TextView>(R.id.chatItemMessage).show()
        containerView.findViewById<TextView>(R.id.chatItemMessage).text = message.linkifyWithoutFromHtml()
        // Without LinkMovementMethod, a TextView does not respond to taps on clickable spans in
        // its text, such as links.
        containerView.findViewById<TextView>(R.id.chatItemMessage).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * When showName is false, the name is hidden and the avatar is drawn from avatarUrl with
     * initials as well; otherwise bindAuthorName renders only initials.
     */
    private fun bindAuthor(author: ChatAuthor) {
        if (author.showName()) {
            bindAuthorName(author)
        } else {
            containerView.findViewById<TextView>(R.id.chatItemAuthorName).hide()
            containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).renderAvatarOrInitials(author.avatarUrl, author.initials)
        }
    }

    private fun bindAuthorName(author: ChatAuthor) {
        val name = author.name
        // Hides the name for both null and an empty string; any other name, even whitespace, is
        // shown as it is.
        if (name.isNullOrEmpty()) {
            containerView.findViewById<TextView>(R.id.chatItemAuthorName).hide()
        } else {
            containerView.findViewById<TextView>(R.id.chatItemAuthorName).show()
            containerView.findViewById<TextView>(R.id.chatItemAuthorName).text = author.name
        }
        containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).renderInitials(author.initials)
    }

    private fun bindMessageActions(event: ChatMessageEvent) {
        // For a follow-up from the same author, only the avatar and a top margin of 0 are set; the
        // bubble background is not touched in this branch.
        if (event.isSameAuthorAsPrevious()) {
            containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).show()

            containerView.findViewById<ViewGroup>(R.id.chatItemRootContainer).setMargins(
                top = 0
            )
        } else {
            // The helper gets the root container and whether the event ends its group, and calls
            // one of the two callbacks: a middle bubble for the small margin or a full bubble with
            // avatar for the large one.
            setupViewDependingOnPreviousMessage(containerView.findViewById<ViewGroup>(R.id.chatItemRootContainer), event.isLastOfGroup(),
                onSmallMargin = {
                    setMiddleBubbleStyle(event.isAgent())
                },
                onLargeMargin = {
                    setBubbleStyle(event.isAgent())
                })
        }
    }

    fun hideTypingIndicator() {
        containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).stopAnimatedImage(true)
    }

    private fun setBubbleStyle(isAgent: Boolean) {
        val drawableRes =
            if (isAgent) R.drawable.hs_beacon_agent_chat_initial_bubble_bg
            else R.drawable.hs_beacon_agent_chat_normal_bubble_bg

        containerView.findViewById<View>(R.id.chatItemBubble).background =
            ContextCompat.getDrawable(containerView.findViewById<ViewGroup>(R.id.chatItemRootContainer).context, drawableRes)
        containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).show()
    }

    /**
     * Used for bubbles inside a group: the name is hidden, the avatar is made invisible, and agent
     * events get the middle bubble while others reuse the normal one.
     */
    private fun setMiddleBubbleStyle(isAgent: Boolean) {
        containerView.findViewById<TextView>(R.id.chatItemAuthorName).hide()
        containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).makeInvisible()

        val drawableRes =
            if (isAgent) R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            else R.drawable.hs_beacon_agent_chat_normal_bubble_bg

        containerView.findViewById<View>(R.id.chatItemBubble).background =
            ContextCompat.getDrawable(containerView.findViewById<ViewGroup>(R.id.chatItemRootContainer).context, drawableRes)
    }
}
