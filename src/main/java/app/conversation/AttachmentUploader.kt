/*
 * Uploads attachments one by one through the API client and returns their IDs in input order.
 */
package app.conversation

import app.conversation.model.Attachment
import mock.ApiClient

class AttachmentUploader(
    private val apiClient: ApiClient
) {

    suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        val attachmentIds = mutableListOf<String>()
        for (attachment in attachments) {
            try {
                apiClient
                    .uploadAttachment(attachment)
                    .also(attachmentIds::add)
            } catch (error: Throwable) {
                // Any failure stops the remaining uploads. IDs collected so far are dropped, and
                // only the attachment that failed is reported.
                throw AttachmentException(attachment)
            }
        }
        return attachmentIds
    }
}
