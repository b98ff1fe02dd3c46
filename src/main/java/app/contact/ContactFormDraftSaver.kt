/*
 * Copies the fields of a new-conversation request into a PreFilledForm and stores it as the
 * contact form draft in the datastore.
 */
package app.contact

import app.conversation.model.NewConversationRequest
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.model.PreFilledForm

class ContactFormDraftSaver(private val datastore: BeaconDatastore) {

    fun saveContactFormDraft(formFieldValues: NewConversationRequest) {
        with(formFieldValues) {
            val preFilledForm = PreFilledForm(
                name = name,
                subject = subject,
                message = message,
                attachments = attachments,
                customFieldValues = customFieldValues,
                email = email
            )
            // The draft is written only when it differs from the datastore's pre-filled form, so
            // an unchanged pre-filled form leaves any stored draft as it was.
            if (preFilledForm != datastore.preFilledForm) {
                datastore.contactFormDraft = preFilledForm
            }
        }
    }
}
