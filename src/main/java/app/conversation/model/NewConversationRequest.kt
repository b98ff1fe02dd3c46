package app.conversation.model

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField

/** What the contact form sends to start a conversation. */
data class NewConversationRequest(
    val name: String,
    val subject: String,
    val message: String,
    val email: String,
    val attachments: List<String> = emptyList(),
    val customFieldValues: Map<Int, String> = emptyMap(),
    val customFields: Map<CustomField, CustomFieldValue> = emptyMap(),
    var attachmentIds: List<String> = emptyList()
)

/** A file picked to send, by its URI. */
data class Attachment(val name: String, val uri: String, val file: FileInfo) {
    /**
     * size is in bytes, as OpenableColumns.SIZE gives it; mimeType is null when the resolver knows
     * no type.
     */
    data class FileInfo(val size: Long, val mimeType: String? = null)
}
