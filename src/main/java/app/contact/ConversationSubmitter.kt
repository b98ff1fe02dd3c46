/*
 * Checks a send action against the contact form config; for a valid form it saves the sender's
 * contact details, uploads the attachments, starts the conversation and, once the result is Sent,
 * clears the draft and the attachments. validateForm builds the MissingFields. Its flags decide
 * whether the result is FieldsMissing and which contact details saveContactInfo stores. Any
 * throwable from saving, uploading or starting is returned as a ViewState instead of being thrown,
 * and attachment failures name the attachment.
 */
package app.contact

import app.conversation.AttachmentException
import app.conversation.ConversationStarter
import app.conversation.AttachmentUploader
import app.conversation.model.Attachment
import app.conversation.model.MissingFields
import app.conversation.model.NewConversationRequest
import app.state.ViewState
import app.utils.isValidEmail
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue

internal class ConversationSubmitter(
    private val datastore: BeaconDatastore,
    private val createConversation: ConversationStarter,
    private val attachmentUploader: AttachmentUploader,
    private val attachmentHelper: com.melvinia.beacon.internal.presentation.common.AttachmentHelper
) {

    suspend fun submit(
        submission: com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Send,
        attachments: List<Attachment>
    ): ViewState {
        // Validation runs before anything is stored or uploaded, so an invalid form leaves the
        // datastore and the attachments unchanged.
        val result = validateForm(datastore.contactFormOptions, submission.request)

        return if (result.isValid) {
            return try {
                // A stored non-empty name takes precedence; the request's name is used only when
                // the datastore name is null or empty.
                saveContactInfo(
                    submission.request.email,
                    datastore.name.orEmpty().ifEmpty { submission.request.name },
                    result.missingFields.missingName.not(),
                    result.missingFields.invalidEmail.not()
                )
                // Upload ids are put into the request before the conversation is started. An
                // AttachmentException thrown here means no conversation is created.
                submission.request.attachmentIds = uploadAttachments(attachments)
                // Any state other than Sent keeps the draft and the attachments in place.
                createConversation.startConversation(submission).also {
                    if (it is com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.Sent) {
                        clearDraftAndCleanup()
                    }
                }
            } catch (throwable: Throwable) {
                // An AttachmentException becomes AttachmentFailed with the failing attachment's
                // name; every other throwable becomes Failed and carries that throwable.
                when (throwable) {
                    is AttachmentException -> com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.AttachmentFailed(
                        throwable.attachment.name
                    )
                    else -> com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.Failed(throwable)
                }
            }
        } else {
            // No contact info is saved and nothing is uploaded; the caller receives the flags to
            // show.
            com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.FieldsMissing(result.missingFields)
        }
    }


    @Throws(AttachmentException::class)
    private suspend fun uploadAttachments(attachments: List<Attachment>) =
        attachmentUploader.uploadAttachments(attachments)

    private suspend fun clearDraftAndCleanup() {
        datastore.clearContactFormDraft()
        attachmentHelper.clearAttachments()
    }


    /**
     * A field counts as missing only if it is required and its value is emptyCustomFieldValue or
     * blank. For example, a required field holding "  " is missing, while an optional empty field
     * is not.
     */
    private fun collectMissingCustomFields(customFields: Map<CustomField, CustomFieldValue>) =
        customFields.filterNot {
            (it.value != emptyCustomFieldValue && !it.value.value.isBlank()) || !it.key.required
        }.keys.toList()


    private fun validateForm(
        api: ContactFormConfigApi,
        request: NewConversationRequest
    ): FormValidationResult {
        val customFields = collectMissingCustomFields(request.customFields)
        // The name is required only when no name is stored, the config shows the name field and
        // the request name is blank. The email is checked only for visitors, the subject only when
        // the config shows it, and the message always.
        val missingFields = MissingFields(
            missingName = datastore.name.orEmpty().isEmpty()
                    && api.showName && request.name.isBlank(),
            missingSubject = api.showSubject && request.subject.isBlank(),
            missingMessage = request.message.isBlank(),
            invalidEmail = datastore.isVisitor && request.email.isValidEmail().not(),
            missingCustomFields = customFields
        )
        return FormValidationResult(missingFields.isValid(), missingFields)
    }

    private fun saveContactInfo(
        email: String,
        name: String?,
        canSaveEmail: Boolean,
        canSaveName: Boolean
    ) {
        // For visitors, both the email and the name may be stored; for other users only the name
        // is, and the email is never written.
        if (datastore.isVisitor) {
            if (canSaveEmail) {
                datastore.email = email
            }
            if (canSaveName) {
                datastore.name = name
            }
        } else if (canSaveName) {
            datastore.name = name
        }
    }

    private data class FormValidationResult(
        val isValid: Boolean,
        val missingFields: MissingFields
    )
}
