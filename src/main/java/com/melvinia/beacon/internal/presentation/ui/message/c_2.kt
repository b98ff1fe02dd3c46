package com.melvinia.beacon.internal.presentation.ui.message

import app.conversation.model.Attachment
import app.conversation.model.ContactFormField
import app.conversation.model.MissingFields
import app.state.ViewState
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.model.PreFilledForm

/** What the contact form shows. */
sealed class c_2 : ViewState {
    /** The form to fill, with its attachments by name. */
    data class b_2(
        val formFields: List<ContactFormField>,
        val customFields: List<CustomField>,
        val formConfig: ContactFormConfigApi,
        val attachments: Map<String, Attachment>,
        val missingFields: MissingFields,
        val canAddAttachments: Boolean,
        val preFilledForm: PreFilledForm,
        val isVisitor: Boolean
    ) : c_2()

    /** Sent. */
    data class e_2(val enablePreviousMessages: Boolean) : c_2()

    /** The conversation could not be started. */
    data class f_2(val error: Throwable) : c_2()

    /** The named attachment could not be uploaded. */
    data class a_2(val attachmentName: String) : c_2()

    /** The form lacks these fields. */
    data class c_3(val missingFields: MissingFields) : c_2()
}
