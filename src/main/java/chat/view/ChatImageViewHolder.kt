/*
 * Binds a chat attachment event into an image row: it sets the labels, starts an image load
 * through ChatImageLoader and shows or hides the author avatar. The loader's start, success and
 * error callbacks switch between a downloading overlay and an error overlay. On error, a
 * tap-to-retry target reloads the stored attachment's url. The attachment is kept in a lateinit
 * field assigned during bind, so label binding and retry depend on bind having run first. Tapping
 * the image hands the url and the image view to the constructor's callback.
 */
package chat.view

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.di.KoinScope
import app.ui.LocalizedStrings
import app.ui.hide
import app.ui.makeInvisible
import app.ui.show
import chat.event.ChatAttachmentEvent
import com.melvinia.beacon.internal.presentation.common.ChatImageLoader
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.component.inject

internal class ChatImageViewHolder(
    override val containerView: View,
    val onImageTap: (String, View) -> Unit
) : ChatItemViewHolder<ChatAttachmentEvent>(containerView), KoinScope, LayoutContainer {

    /**
     * Read by bindLabels and by retry clicks, so a recycled holder retries whichever attachment
     * was bound most recently.
     */
    private lateinit var attachmentUi: ChatAttachmentEvent

    private val strings: LocalizedStrings by inject()

    override fun bind(event: ChatAttachmentEvent) {
        with(containerView) {
            findViewById<ImageView>(R.id.chatItemImageAgent).setOnClickListener { onImageClick(event, it) }
            findViewById<ImageView>(R.id.chatItemImageAgent).clipToOutline = true
            // Both overlays are reset on every bind so a recycled row does not keep the previous
            // item's error or progress state until the loader reports back.
            findViewById<View>(R.id.chatItemImageErrorContainer).hide()
            findViewById<View>(R.id.chatItemDownloadingContainer).hide()
        }
        // Must precede bindLabels, which reads contentDescription from this field; swapping the
        // two would throw on the first bind because the property is still uninitialized.
        attachmentUi = event
        bindLabels()
        // Already-loaded attachments go through loadImage and others through
        // loadImageIgnoringQuery; both report back through the same start, success and error
        // callbacks.
        if (event.isLoaded()) {
            loadImage(event.url)
        } else {
            loadImageWithProgress(event.url)
        }
        renderAuthor(event)
    }

    private fun onImageClick(attachment: ChatAttachmentEvent, clickedView: View) {
        // The image view is looked up again rather than taken from clickedView, so the callback
        // receives the image view itself.
        onImageTap(attachment.url, containerView.findViewById<ImageView>(R.id.chatItemImageAgent))
    }

    private fun renderAuthor(event: ChatAttachmentEvent) {
        // When the event is grouped with the previous message, the avatar is made invisible so it
        // keeps its space; otherwise it is rendered from the URL or initials and shown.
        setupViewDependingOnPreviousMessage(
            containerView.findViewById<ViewGroup>(R.id.chatItemRootContainer),
            event.isGroupedWithPrevious,
            onSmallMargin = {
                containerView.findViewById<View>(R.id.chatItemAuthorAvatar).makeInvisible()
            },
            onLargeMargin = {
                with(containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar)) {
                    renderAvatarOrInitials(
                        event.author.avatarUrl,
                        event.author.initials
                    )
                    containerView.findViewById<View>(R.id.chatItemAuthorAvatar).show()
                }
            }
        )
    }

    private fun loadImageWithProgress(imageUrl: String) {
        with(containerView) {
            ChatImageLoader(findViewById<ImageView>(R.id.chatItemImageAgent)).loadImageIgnoringQuery(
                imageUrl,
                { onSuccessLoadingImage() },
                { onError() },
                { onStart() }
            )
        }
    }

    private fun loadImage(imageUrl: String) {
        with(containerView) {
            ChatImageLoader(findViewById<ImageView>(R.id.chatItemImageAgent)).loadImage(
                imageUrl,
                { onSuccessLoadingImage() },
                { onError() },
                { onStart() }
            )
        }
    }

    private fun onStart() = with(containerView) {
        // Hiding the error overlay here clears it when a retry starts after a failure.
        findViewById<View>(R.id.chatItemImageErrorContainer).hide()
        findViewById<View>(R.id.chatItemDownloadingContainer).show()
    }

    private fun onSuccessLoadingImage() = with(containerView) {
        findViewById<View>(R.id.chatItemDownloadingContainer).hide()
    }

    private fun onError() = with(containerView) {
        findViewById<View>(R.id.chatItemDownloadingContainer).hide()
        // The listener is set again on each error, replacing any earlier one on the same view.
        findViewById<RelativeLayout>(R.id.chatItemTapToRetry).setOnClickListener {
            onRetryClick(it)
        }
        findViewById<View>(R.id.chatItemImageErrorContainer).show()
    }

    private fun onRetryClick(clickedView: View) {
        // Retry goes through the query-ignoring loader regardless of whether the attachment was
        // already loaded.
        loadImageWithProgress(attachmentUi.url)
    }

    private fun bindLabels() = with(containerView) {
        findViewById<TextView>(R.id.chatItemTapToRetryText).text = strings.retryTapMessage()
        findViewById<TextView>(R.id.chatItemImageDownloadFailed).text = strings.imageAttachmentDownloadFailed()
        findViewById<TextView>(R.id.chatItemDownloadingText).text = strings.imageAttachmentDownloading()
        findViewById<ImageView>(R.id.chatItemImageAgent).contentDescription = attachmentUi.contentDescription
    }
}
