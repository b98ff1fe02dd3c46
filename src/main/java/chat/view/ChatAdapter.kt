/*
 * Feeds chat events to a RecyclerView through ListAdapter, which diffs each submitted list with
 * diffCallback. The injected factory maps an event to a view type and then builds the holder for
 * that type, wiring the four callbacks into it. Binding dispatches first on the event's class and
 * then on the holder's class, so the factory must keep events and holders paired. Holders are
 * reused across rows, and recycling stops the typing animation of message holders.
 */
package chat.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import chat.event.ChatAttachmentEvent
import chat.event.ChatEvent
import chat.event.ChatLinkEvent
import chat.event.ChatMessageEvent

internal class ChatAdapter(
    private val viewHolderFactory: ChatItemViewFactory = ChatItemViewFactory(),
    private val messageFailToDeliverCallback: (ChatEvent) -> Unit,
    private val onOpenAttachment: (ChatAttachmentEvent) -> Unit,
    private val attachmentUploadFailsListener: (ChatAttachmentEvent) -> Unit,
    private val onImageTap: (String, View) -> Unit
) : ListAdapter<ChatEvent, RecyclerView.ViewHolder>(diffCallback) {
    /**
     * ListAdapter ignores a resubmitted instance of its current list, so the copy makes every call
     * reach the differ, and later edits to the caller's list cannot change the adapter's snapshot.
     */
    fun submitEvents(events: List<ChatEvent>) {
        submitList(events.toList())
    }

    override fun getItemCount() = currentList.count()

    /**
     * The returned type comes back to onCreateViewHolder, so the factory alone decides which
     * holder class each event gets.
     */
    override fun getItemViewType(position: Int): Int {
        val uiEvent = currentList[position]
        return viewHolderFactory.viewTypeFor(uiEvent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = currentList[position]
        when (item) {
            is ChatMessageEvent -> bindMessage(holder, item)
            is ChatAttachmentEvent -> bindAttachment(holder, item)
            is ChatLinkEvent -> bindLinkPreview(holder, item)
        }
    }

    /**
     * Any holder class not listed here throws, which exposes a factory mapping that pairs a
     * message event with the wrong holder.
     */
    private fun bindMessage(holder: RecyclerView.ViewHolder, event: ChatMessageEvent) {
        when (holder) {
            is ChatMessageViewHolder -> {
                holder.bind(event)
            }

            is CustomerTextViewHolder -> holder.bind(event)
            is LineItemViewHolder -> holder.bind(event)
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    private fun bindAttachment(holder: RecyclerView.ViewHolder, event: ChatAttachmentEvent) {
        when (holder) {
            is ChatImageViewHolder -> holder.bind(event)
            is AttachmentViewHolder -> holder.bind(event)
            is CustomerFileViewHolder -> holder.bind(event)
            is CustomerAttachmentViewHolder -> holder.bind(event)
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    private fun bindLinkPreview(holder: RecyclerView.ViewHolder, event: ChatLinkEvent) {
        when (holder) {
            is UnfurledLinkViewHolder -> {
                holder.bind(event)
            }

            is CustomerUnfurledLinkViewHolder -> {
                holder.bind(event)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return viewHolderFactory.createViewHolder(
            parent,
            viewType,
            messageFailToDeliverCallback,
            onOpenAttachment,
            attachmentUploadFailsListener,
            onImageTap
        )
    }

    /**
     * Stopping the dots here keeps a recycled message holder from carrying a running typing
     * animation into its next row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when (holder) {
            is ChatMessageViewHolder -> holder.hideTypingIndicator()
        }
    }
}
