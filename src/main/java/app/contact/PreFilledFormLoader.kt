/*
 * Builds the initial compose form state from fetched contact form fields, fetched custom fields, a
 * draft or pre-filled form, and attachments resolved from that form's URIs. buildComposeState runs
 * these steps in order. The form chosen by resolveFormDraft supplies the attachment URIs for
 * buildAttachmentMap and the custom field values for loadCustomFields. The returned Form starts
 * with fresh MissingFields and canAddAttachments set to false.
 */
package app.contact

import app.attachment.ResolveUrisToAttachmentUseCase
import app.conversation.model.Attachment
import app.conversation.model.ContactFormFieldMapper
import app.conversation.model.MissingFieldsFactory
import app.conversation.ConversationRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import java.io.IOException

internal class PreFilledFormLoader(
    private val datastore: BeaconDatastore,
    private val repository: ConversationRepository,
    private val resolveUrisToAttachmentUseCase: ResolveUrisToAttachmentUseCase
) {

    /**
     * Nothing here catches the declared IOException, so callers must handle it.
     */
    @Throws(IOException::class)
    suspend fun buildComposeState(): com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.Form {
        val formFields = repository.fetchContactFormFields().let { ContactFormFieldMapper.map(it) }
        val formDraft = resolveFormDraft()
        val attachments = buildAttachmentMap(formDraft)
        val customFieldValues = formDraft.customFieldValues
        val customFields = loadCustomFields(customFieldValues)

        return com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.Form(
            formFields = formFields,
            customFields = customFields,
            formConfig = datastore.contactFormOptions,
            attachments = attachments,
            missingFields = MissingFieldsFactory.create(),
            canAddAttachments = false,
            preFilledForm = formDraft,
            isVisitor = datastore.isVisitor
        )
    }




    //If user did not save contact form draft, then use prefilled form
    private fun resolveFormDraft(): PreFilledForm {
        return when {
            datastore.contactFormDraft != EMPTY_PREFILLED_FORM -> datastore.contactFormDraft
            datastore.preFilledForm != EMPTY_PREFILLED_FORM -> datastore.preFilledForm
            else -> EMPTY_PREFILLED_FORM
        }
    }

    private suspend fun loadCustomFields(customFieldValues: Map<Int, String>) =
        repository.fetchCustomFields().let {
            // When prefilled custom fields are not to be shown, fields holding a valid prefilled
            // value are hidden; otherwise the fetched list is returned unchanged.
            if (datastore.showPrefilledCustomFields.not()) {
                markPrefilledFieldsHidden(it, customFieldValues)
            } else {
                it
            }
        }

    private fun markPrefilledFieldsHidden(
        fields: List<CustomField>,
        prefilledValues: Map<Int, String>
    ): List<CustomField> =
        fields.map {
            // This changes the fetched CustomField objects themselves, and hidden is only ever set
            // to true here, never cleared.
            if (it.isValidPrefilledValue(prefilledValues)) it.hidden = true
            it
        }

    private fun buildAttachmentMap(preFilledForm: PreFilledForm): Map<String, Attachment> =
        mutableMapOf<String, Attachment>().apply {
            if (preFilledForm.attachments.isNotEmpty()) {
                resolveUrisToAttachmentUseCase.resolve(preFilledForm.attachments)
                    .forEachIndexed { index, attachment ->
                        if (index < 3 && attachment.file.size < 10_000_000)
                            this[attachment.name] = attachment
                    }
            }
        }
}
