/*
 * Puts a chat message's text into a single line-item text view. The text view is looked up again
 * on every bind rather than cached.
 */
package chat.view

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import chat.event.ChatMessageEvent
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class LineItemViewHolder(override val containerView: View) :
  ChatItemViewHolder<ChatMessageEvent>(containerView), LayoutContainer {

  override fun bind(event: ChatMessageEvent) {
    containerView.findViewById<AppCompatTextView>(R.id.chatItemLineItemText).text = event.message
  }
}
