package com.melvinia.beacon.internal.presentation.ui.message

import app.conversation.model.Attachment
import app.conversation.model.ContactFormField
import app.conversation.model.MissingFields
import app.state.ViewState
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.model.PreFilledForm

/** What the contact form shows. */
sealed class SendMessageState : ViewState {
    /** The form to fill, with its attachments by name. */
    data class Form(
        val formFields: List<ContactFormField>,
        val customFields: List<CustomField>,
        val formConfig: ContactFormConfigApi,
        val attachments: Map<String, Attachment>,
        val missingFields: MissingFields,
        val canAddAttachments: Boolean,
        val preFilledForm: PreFilledForm,
        val isVisitor: Boolean
    ) : SendMessageState()

    /** Sent. */
    data class Sent(val enablePreviousMessages: Boolean) : SendMessageState()

    /** The conversation could not be started. */
    data class Failed(val error: Throwable) : SendMessageState()

    /** The named attachment could not be uploaded. */
    data class AttachmentFailed(val attachmentName: String) : SendMessageState()

    /** The form lacks these fields. */
    data class FieldsMissing(val missingFields: MissingFields) : SendMessageState()
}
