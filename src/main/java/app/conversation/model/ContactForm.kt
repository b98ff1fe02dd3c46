package app.conversation.model

import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.CustomField

/** What a sent contact form lacks; the form is sent only when it lacks nothing. */
data class MissingFields(
    val missingName: Boolean,
    val missingSubject: Boolean,
    val missingMessage: Boolean,
    val invalidEmail: Boolean,
    val missingCustomFields: List<CustomField>
) {
    /**
     * A single missing custom field is enough to make the form invalid.
     */
    fun isValid(): Boolean =
        !missingName && !missingSubject && !missingMessage && !invalidEmail && missingCustomFields.isEmpty()
}

object MissingFieldsFactory {
    /** Nothing missing: the state of a form not sent yet. */
    fun create() = MissingFields(false, false, false, false, emptyList())
}

/** A field of the contact form that the config may ask for. */
enum class ContactFormField { NAME, SUBJECT }

object ContactFormFieldMapper {
    /** The fields that the config's contact form asks for. */
    fun map(config: ContactFormConfigApi): List<ContactFormField> = listOfNotNull(
        ContactFormField.NAME.takeIf { config.showName },
        ContactFormField.SUBJECT.takeIf { config.showSubject }
    )
}
