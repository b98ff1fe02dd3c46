package app.conversation

import app.conversation.model.Attachment
import app.config.CustomerIdentifier
import app.draft.DraftStore
import app.notifications.PushSubscriptionDelegate
import app.state.ViewState
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyState
import java.io.IOException
import mock.ApiClient

/**
 * Sends a reply and, on success, clears attachments/draft, identifies the customer
 * and, depending on the result, subscribes to push.
 *
 * Use cases:
 *  1. fetch attachment ids
 *  2. post reply
 *  3. post-reply clear
 *  4. identify customer
 *  5. subscribe to push notifications
 */
internal class SendReplyUseCase(
    private val apiClient: ApiClient,
    private val attachmentUploaderUseCase: AttachmentUploader,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val identifyCustomerUseCase: CustomerIdentifier
) {
    /**
     * Clears local state (attachments and draft) after a successful reply.
     */
    private suspend fun resetComposer(conversationId: String) {
        attachmentHelper.clearAttachments()

        // Attachments are cleared before the draft is removed.
        clearDraftAfterSend(conversationId)
    }

    /**
     * Clears the draft from the local store.
     */
    private fun clearDraftAfterSend(conversationId: String) {
        draftsProvider.clearDraft(conversationId)
    }

    @Throws(IOException::class)
    suspend fun sendReply(
        conversationId: String,
        messageText: String,
        attachments: List<Attachment>
    ): ViewState {
        return try {
            // Any exception from here on, including from the upload step, becomes
            // ReplyState.Error, so the composer is reset only after the post succeeds.
            val attachmentsId = attachmentUploaderUseCase.uploadAttachments(attachments)

            apiClient.postReply(
                conversationId = conversationId,
                body = messageText,
                attachments = attachmentsId
            )

            // Runs only after postReply returns; a failed post keeps the attachments and draft for
            // a retry.
            resetComposer(conversationId)

            // Subscribes to push only when identifyCustomer reports AlreadyIdentified; any other
            // result skips the subscription.
            if (identifyCustomerUseCase.identifyCustomer() == CustomerIdentifier.Outcome.AlreadyIdentified) {
                pushSubscriptionDelegate.subscribe(conversationId)
            }

            ReplyState.Sent
        } catch (e: Throwable) {
            ReplyState.Error(e)
        }
    }
}
