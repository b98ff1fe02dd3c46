/*
 * Binds one chat row for an image attachment the customer sent, choosing the image source, the
 * loader call and the bubble style from the event. bind first wires the image tap and its
 * description. It then loads the picture from the local Uri when the event has one, or from
 * imageUrl otherwise, using an animated or still load according to isAnimated. Last, the status
 * splits the row: a failed row gets an error label, a retry tap on the whole row and a failed
 * bubble, and any other status hides that label, removes that tap and restores the default bubble.
 */
package chat.view

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.di.KoinScope
import app.ui.LocalizedStrings
import app.ui.hide
import app.ui.show
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.ChatImageLoader
import com.melvinia.beacon.ui.R
import chat.event.ChatAttachmentEvent
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.component.inject

/**
 * The callbacks come from whoever creates the holder: attachmentUploadFailsListener gets the event
 * when a failed row is tapped, and onImageTap gets the image url and the image view when the
 * picture is tapped.
 */
internal class CustomerAttachmentViewHolder(
    override val containerView: View,
    val attachmentUploadFailsListener: (ChatAttachmentEvent) -> Unit,
    val onImageTap: (String, View) -> Unit
) : ChatItemViewHolder<ChatAttachmentEvent>(containerView), KoinScope, LayoutContainer {
    
    /**
     * Koin resolves this lazily on first use, and only the failed state reads it, for the upload
     * error text.
     */
    private val strings: LocalizedStrings by inject()
    
    override fun bind(event: ChatAttachmentEvent) {
        // These are set again on every bind, so a recycled row never keeps the click target or
        // description of an earlier event.
        with(containerView) {
            findViewById<ImageView>(R.id.chatItemImageCustomer).setOnClickListener { onImageClick(event, it) }
            findViewById<ImageView>(R.id.chatItemImageCustomer).clipToOutline = true
            findViewById<ImageView>(R.id.chatItemImageCustomer).contentDescription = event.imageDescription
        }
        // The image loads before the status branch, so failed and normal rows both show the
        // picture.
        bindImage(event)
        when (event.status) {
            ChatEventStatus.FAILED -> {
                showFailedState(event)
            }
            else -> {
                bindNormalStatus(event)
            }
        }
    }

    private fun showFailedState(event: ChatAttachmentEvent) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer)
            .setOnClickListener { onRetryClick(event, it) }
        bindStatusText()
        styleFailedBubble(event)
    }

    /**
     * The receiver gets the row's image view, not the clicked view passed in, together with the
     * event's imageUrl.
     */
    private fun onImageClick(event: ChatAttachmentEvent, view: View) {
        onImageTap(event.imageUrl, containerView.findViewById<ImageView>(R.id.chatItemImageCustomer))
    }
    
    private fun bindNormalStatus(event: ChatAttachmentEvent) {
        containerView.findViewById<TextView>(R.id.chatItemStatusText).hide()
        // Removes the retry tap that an earlier failed bind may have left on this recycled row, so
        // tapping a sent attachment does not call attachmentUploadFailsListener.
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener(null)
        applyNormalBubble(event)
    }


    private fun onSuccessLoadingImage() {
        // Runs after ChatImageLoader reports a successful load, so the row is made visible even if
        // it was hidden earlier.
        itemView.show()
    }

    private fun onRetryClick(event: ChatAttachmentEvent, view: View) {
        attachmentUploadFailsListener(event)
    }
    
    // Uses the local file when there is one, otherwise the image url
    private fun bindImage(event: ChatAttachmentEvent) {
        val localPath = event.localUri
        // Returning here keeps the remote imageUrl from also loading into the same image view.
        if (localPath != null) {
            loadAttachmentImage(event, localPath)
            return
        }
        loadPlaceholderImage(event)
    }

    private fun loadPlaceholderImage(event: ChatAttachmentEvent) {
        // Animated attachments go through loadAnimated and still ones through loadStill; both
        // paths share the same success callback.
        if (event.isAnimated) {
            // A new ChatImageLoader is created for the image view on each bind, and the holder
            // keeps no loader between binds.
            ChatImageLoader(containerView.findViewById<ImageView>(R.id.chatItemImageCustomer))
                .loadAnimated(event.imageUrl, ::onSuccessLoadingImage)
        } else {
            ChatImageLoader(containerView.findViewById<ImageView>(R.id.chatItemImageCustomer))
                .loadStill(event.imageUrl, ::onSuccessLoadingImage)
        }
    }

    private fun loadAttachmentImage(event: ChatAttachmentEvent, localPath: Uri) {
        if (event.isAnimated) {
            val attachmentImageView = containerView.findViewById<ImageView>(R.id.chatItemImageCustomer)
            ChatImageLoader(attachmentImageView).loadAnimated(localPath, ::onSuccessLoadingImage)
        } else {
            val attachmentImageView = containerView.findViewById<ImageView>(R.id.chatItemImageCustomer)
            ChatImageLoader(attachmentImageView).loadStill(localPath, ::onSuccessLoadingImage)
        }
    }
    
    /**
     * The label set here stays visible until a later bind of this holder has a non-failed status
     * and bindNormalStatus hides it.
     */
    private fun bindStatusText() {
        containerView.findViewById<TextView>(R.id.chatItemStatusText).text =
            strings.attachmentUploadErrorMessage()
        containerView.findViewById<TextView>(R.id.chatItemStatusText).show()
    }
    
    /**
     * Both grouping lambdas are empty: the bubble takes back its default background, in place of a
     * failed one that a recycled row may show, and this runs the shared grouping layout.
     */
    private fun applyNormalBubble(event: ChatAttachmentEvent) {
        // The normal bubble has its default background in both cases
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
            ContextCompat.getDrawable(containerView.context, R.drawable.hs_beacon_customer_chat_initial_bubble_bg)
        setupViewDependingOnPreviousMessage(
            containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer),
            event.isGroupedWithPrevious,
            {
            },
            {
            }
        )
    }
    
    /**
     * Unlike the normal path, the background here is set only inside the lambdas. The first lambda
     * sets the normal failed background and the second sets the initial failed one, and
     * setupViewDependingOnPreviousMessage receives isGroupedWithPrevious to choose between them.
     */
    private fun styleFailedBubble(event: ChatAttachmentEvent) {
        setupViewDependingOnPreviousMessage(
            containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer),
            event.isGroupedWithPrevious,
            {
                containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(
                        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                        R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                    )
            },
            {
                containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(
                        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                        R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                    )
            }
        )
    }
}
