/*
 * Maps chat events to RecyclerView view types and builds a holder for each one. viewTypeFor picks
 * a layout resource ID from the event's type, its author side and, for attachments, whether it is
 * an image. That ID is used directly as the view type, so createViewHolder inflates exactly that
 * layout and switches on the same ID to choose the holder class and give it only the callbacks it
 * uses. Both methods throw IllegalArgumentException for any case they do not list, so a new event
 * type needs a branch in each.
 */
package chat.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import chat.event.ChatAttachmentEvent
import chat.event.ChatAuthor
import chat.event.ChatEvent
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.ui.R

internal class ChatItemViewFactory {

    /**
     * Customer authors get the customer-side layout, and everyone else gets the agent-side one,
     * which is the same split used for plain messages.
     */
    private fun unfurledMediaLayout(author: ChatAuthor): Int {
        return if (author.isCustomer) {
            R.layout.hs_beacon_chat_item_customer_unfurled_media
        } else {
            R.layout.hs_beacon_chat_item_agent_unfurled_media
        }
    }

    /**
     * Author side and image flag give four layouts. For example, an agent image resolves to the
     * agent image layout, which createViewHolder turns into a ChatImageViewHolder.
     */
    private fun attachmentLayout(attachment: ChatAttachmentEvent): Int {
        val isFromCustomer = attachment.author.isCustomer
        val isImage = attachment.isImage

        return if (isFromCustomer) {
            if (isImage) {
                R.layout.hs_beacon_chat_item_customer_attachment_image
            } else {
                R.layout.hs_beacon_chat_item_customer_attachment_generic
            }
        } else {
            if (isImage) {
                R.layout.hs_beacon_chat_item_agent_attachment_image
            } else {
                R.layout.hs_beacon_chat_item_agent_attachment_generic
            }
        }
    }

    /**
     * Layout IDs are distinct ints, so they work as view types. Events that share a layout also
     * share a holder class and a recycling pool.
     */
    fun viewTypeFor(event: ChatEvent): Int {
        return when (event.type) {
            ChatEventType.message -> {
                if (event.author.isCustomer) {
                    R.layout.hs_beacon_chat_item_customer_message
                } else {
                    R.layout.hs_beacon_chat_item_agent_message
                }
            }
            ChatEventType.lineItem -> R.layout.hs_beacon_chat_item_line
            // The cast assumes every event typed as an attachment is a ChatAttachmentEvent. Any
            // other instance would fail here with ClassCastException.
            ChatEventType.attachment -> attachmentLayout((event as ChatAttachmentEvent))
            ChatEventType.unfurledMedia -> unfurledMediaLayout(event.author)
            // Typing indicators share the agent message layout
            ChatEventType.isTypingMessage -> R.layout.hs_beacon_chat_item_agent_message
            else -> {
                // Event types without a branch fail fast here instead of rendering with a wrong
                // layout.
                throw IllegalArgumentException("Cannot find a view type of this event: ${event.type}")
            }
        }
    }

    private fun inflate(
        viewType: Int,
        parent: ViewGroup
    ): View {
        // Passing false for attachToRoot uses the parent only for layout params. RecyclerView
        // attaches the returned view itself.
        return LayoutInflater.from(parent.context).inflate(viewType, parent, false)
    }

    /**
     * viewType is expected to be a value from viewTypeFor. Each callback reaches only the holders
     * that take it: messageFailToDeliverCallback reaches only the customer message holder, and
     * onTap reaches only the two image holders.
     */
    fun createViewHolder(
        parent: ViewGroup,
        viewType: Int,
        messageFailToDeliverCallback: (ChatEvent) -> Unit,
        onOpenAttachment: (ChatAttachmentEvent) -> Unit,
        attachmentUploadFailsListener: (ChatAttachmentEvent) -> Unit,
        onTap: (url: String, itemView: View) -> Unit
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            // Typing-indicator events also land in this branch, because viewTypeFor gives them
            // this layout.
            R.layout.hs_beacon_chat_item_agent_message -> {
                val itemView = inflate(viewType, parent)
                ChatMessageViewHolder(itemView)
            }
            R.layout.hs_beacon_chat_item_customer_message -> {
                val itemView = inflate(viewType, parent)
                CustomerTextViewHolder(itemView, messageFailToDeliverCallback)
            }
            R.layout.hs_beacon_chat_item_line -> {
                val itemView = inflate(viewType, parent)
                LineItemViewHolder(itemView)
            }
            R.layout.hs_beacon_chat_item_agent_attachment_image -> {
                val itemView = inflate(viewType, parent)
                ChatImageViewHolder(itemView, onTap)
            }
            R.layout.hs_beacon_chat_item_agent_attachment_generic -> {
                val itemView = inflate(viewType, parent)
                AttachmentViewHolder(itemView, onOpenAttachment)
            }
            R.layout.hs_beacon_chat_item_agent_unfurled_media -> {
                val itemView = inflate(viewType, parent)
                UnfurledLinkViewHolder(itemView)
            }
            R.layout.hs_beacon_chat_item_customer_attachment_image -> {
                val itemView = inflate(viewType, parent)
                CustomerAttachmentViewHolder(
                    itemView,
                    attachmentUploadFailsListener,
                    onTap
                )
            }
            R.layout.hs_beacon_chat_item_customer_attachment_generic -> {
                val itemView = inflate(viewType, parent)
                CustomerFileViewHolder(
                    itemView,
                    onOpenAttachment,
                    attachmentUploadFailsListener
                )
            }
            R.layout.hs_beacon_chat_item_customer_unfurled_media -> {
                val itemView = inflate(viewType, parent)
                CustomerUnfurledLinkViewHolder(itemView)
            }
            else -> {
                // Reached for any int that viewTypeFor never returns.
                throw IllegalArgumentException("Unsupported View type")
            }
        }
    }
}
