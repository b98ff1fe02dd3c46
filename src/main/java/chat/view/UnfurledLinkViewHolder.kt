/*
 * Binds a link preview event into its row: the title and description text, then a bubble
 * background picked from the event's place in its group and whether an agent sent it. Unlike the
 * message holder, it sets no author name or avatar.
 */
package chat.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import chat.event.ChatLinkEvent
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class UnfurledLinkViewHolder(override val containerView: View) :
    ChatItemViewHolder<ChatLinkEvent>(containerView),
    LayoutContainer {

    override fun bind(event: ChatLinkEvent) {
        containerView.findViewById<TextView>(R.id.chatItemUnfurledTitle).text = event.title
        containerView.findViewById<TextView>(R.id.chatItemUnfurledDescription).text = event.description
        bindUnfurlActions(event.isLastOfGroup(), event.isAgent())
    }

    private fun bindUnfurlActions(
        isLastOfGroup: Boolean,
        isAgent: Boolean
    ) {
        // The large-margin callback uses the initial bubble for every event, agent or not; only
        // the small-margin callback, through setMiddleBubbleStyle, looks at isAgent.
        setupViewDependingOnPreviousMessage(containerView.findViewById<ViewGroup>(R.id.chatItemRootContainer), isLastOfGroup,
            onSmallMargin = {
                setMiddleBubbleStyle(isAgent)
            },
            onLargeMargin = {
                val drawableRes = R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                containerView.findViewById<View>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(containerView.findViewById<ViewGroup>(R.id.chatItemRootContainer).context, drawableRes)
            })
    }

    /**
     * Agent links get the middle bubble and others the normal one; unlike the message holder's
     * middle style, this leaves the name and avatar alone.
     */
    private fun setMiddleBubbleStyle(isAgent: Boolean) {
        val drawableRes =
            if (isAgent) R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            else R.drawable.hs_beacon_agent_chat_normal_bubble_bg

        containerView.findViewById<View>(R.id.chatItemBubble).background =
            ContextCompat.getDrawable(containerView.findViewById<ViewGroup>(R.id.chatItemRootContainer).context, drawableRes)
    }
}
