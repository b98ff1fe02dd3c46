/*
 * Shows a link preview's title and description in a chat item and lays out its container according
 * to its place in the message group. The views are looked up once at construction and reused by
 * each bind.
 */
package chat.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chat.event.ChatLinkEvent
import com.melvinia.beacon.ui.R

internal class CustomerUnfurledLinkViewHolder(view: View) : ChatItemViewHolder<ChatLinkEvent>(view) {

  private val titleView: TextView = view.findViewById(R.id.chatItemUnfurledTitle)
  private val descriptionView: TextView = view.findViewById(R.id.chatItemUnfurledDescription)
  private val containerView: ViewGroup = view.findViewById(R.id.chatItemRootContainer)

  override fun bind(event: ChatLinkEvent) {
    titleView.text = event.title
    descriptionView.text = event.description
    // Passes true when this event is not the first of its group.
    setupViewDependingOnPreviousMessage(containerView, !event.isFirstInGroup)
  }
}
