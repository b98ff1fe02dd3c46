/*
 * Runs the contact form: onCreate labels the fixed fields and dispatches LoadForm, and each state
 * from the store built on SendMessageReducer goes to render. A Form state fills the fields, adds
 * one row per visible custom field to customFieldRows and is kept in form, which request() needs
 * to read the form back. Both the send button and onPause turn the views into a
 * NewConversationRequest through request(); onPause saves it as a draft unless no form has loaded
 * or the message was sent. Attachments are kept in the injected AttachmentHelper, which the
 * reducer also reads when sending.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.conversation.model.ContactFormField
import app.conversation.model.MissingFields
import app.conversation.model.NewConversationRequest
import app.state.StateStore
import app.state.ViewState
import app.ui.BeaconColors
import app.ui.LocalizedStrings
import app.ui.applyButtonColors
import app.ui.hide
import app.ui.openDocumentPicker
import app.ui.setInputFieldState
import app.ui.setVisible
import app.ui.show
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

/**
 * The contact form: the fields the config asks for and the custom fields, filled from the draft or
 * the prefilled form. Sending starts a conversation; leaving keeps what was typed as the draft.
 */
class SendMessageActivity : BaseBeaconActivity() {

    private val reducer: SendMessageReducer by inject()
    private val strings: LocalizedStrings by inject()
    private val colors: BeaconColors by inject()
    private val attachmentHelper: AttachmentHelper by inject()
    private val store by lazy { StateStore(reducer) }
    /**
     * Null until the first Form state; request() reads it with !!, so onPause checks it before
     * saving a draft.
     */
    private var form: SendMessageState.Form? = null
    /**
     * One row per custom field that is not hidden, keyed by the field; showMissing and request()
     * look rows up here, and a field with no row keeps its prefilled value.
     */
    private val customFieldRows = mutableMapOf<CustomField, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        input(R.id.messageNameLayout).hint = strings.nameLabel()
        input(R.id.messageEmailLayout).hint = strings.emailLabel()
        input(R.id.messageSubjectLayout).hint = strings.subjectLabel()
        input(R.id.messageTextLayout).hint = strings.messageLabel()
        // A document picked here comes back to onActivityResult under PICK_DOCUMENT.
        findViewById<Button>(R.id.messageAttach).apply { text = strings.attachFileLabel() }
            .setOnClickListener { openDocumentPicker() }
        findViewById<Button>(R.id.messageSend).apply { text = strings.sendAMessageTitle() }.let {
            it.applyButtonColors(colors)
            // The request is read from the fields at the moment of the click.
            it.setOnClickListener { store.dispatch(SendMessageAction.Send(request())) }
        }
        findViewById<TextView>(R.id.messageSentTitle).text = strings.weAreOnIt()
        findViewById<TextView>(R.id.messageSentText).text = strings.messageConfirmationText()

        store.bindLifecycle(this)
        store.viewStates.observe(this) { render(it) }
        // Dispatched after binding and observing, so the loaded form reaches render.
        store.dispatch(SendMessageAction.LoadForm)
    }

    override fun onPause() {
        super.onPause()
        // No form means request() has nothing to read, and a sent form is not saved again as a
        // draft.
        if (form != null && store.viewStates.value !is SendMessageState.Sent) store.dispatch(SendMessageAction.SaveDraft(request()))
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a successful pick with a document URI adds an attachment; the list is then redrawn.
        if (requestCode == PICK_DOCUMENT && resultCode == RESULT_OK && uri != null) {
            attachmentHelper.createAttachment(uri)
            renderAttachments()
        }
    }

    private fun render(state: ViewState) {
        findViewById<View>(R.id.messageLoading).setVisible(state == ViewState.Loading)
        // Send is disabled while loading, so a second Send cannot be dispatched during a submit.
        findViewById<View>(R.id.messageSend).isEnabled = state != ViewState.Loading
        // The error view is hidden on every render; only the failure states show it again.
        val error = findViewById<TextView>(R.id.messageError).apply { hide() }
        when (state) {
            is SendMessageState.Form -> showForm(state)
            is SendMessageState.FieldsMissing -> showMissing(state.missingFields)
            is SendMessageState.AttachmentFailed -> error.apply { text = strings.uploadingAttachmentError(state.attachmentName) }.show()
            is SendMessageState.Failed -> error.apply { text = strings.requestErrorMessage(state.error) }.show()
            is ViewState.Failure -> error.apply { text = strings.requestErrorMessage(state.exception) }.show()
            is SendMessageState.Sent -> {
                // RESULT_OK lets the home screen that opened this form for MESSAGE_REQUEST refresh
                // its previous messages.
                setResult(RESULT_OK)
                findViewById<View>(R.id.messageForm).hide()
                findViewById<View>(R.id.messageSent).show()
            }
        }
    }

    private fun showForm(state: SendMessageState.Form) {
        form = state
        val filled = state.preFilledForm
        // Name and subject show only when the config lists them, email only for a visitor, and the
        // message always; a hidden field still gets its prefilled text, which request() then
        // reads.
        showField(R.id.messageNameLayout, ContactFormField.NAME in state.formFields, filled.name)
        showField(R.id.messageEmailLayout, state.isVisitor, filled.email)
        showField(R.id.messageSubjectLayout, ContactFormField.SUBJECT in state.formFields, filled.subject)
        showField(R.id.messageTextLayout, true, filled.message)
        val rows = findViewById<LinearLayout>(R.id.messageCustomFields)
        state.customFields.filterNot { it.hidden }.forEach { field ->
            val row = layoutInflater.inflate(R.layout.hs_beacon_item_custom_field, rows, false)
            row.findViewById<TextView>(R.id.customFieldName).text = field.name
            // A custom field's prefilled value is looked up by its id, or "" if the prefilled form
            // has none.
            val value = filled.customFieldValues[field.id].orEmpty()
            if (field.type == DROPDOWN) row.findViewById<Spinner>(R.id.customFieldOptions).apply {
                // Position 0 is the prompt, so option i sits at position i + 1.
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                    listOf(strings.customFieldSelectOption()) + field.options.map { it.label })
                // A value that matches no option id gives indexOfFirst -1, which selects position
                // 0, the prompt; for example value "7" matching the option at index 2 selects
                // position 3.
                setSelection(field.options.indexOfFirst { it.id.toString() == value } + 1)
            }.show()
            else row.findViewById<EditText>(R.id.customFieldText).apply { setText(value) }.show()
            rows.addView(row)
            customFieldRows[field] = row
        }
        findViewById<View>(R.id.messageAttach).setVisible(state.formConfig.allowAttachments)
        // The form's attachments are merged into the helper so that they are listed and sent.
        attachmentHelper.attachments.putAll(state.attachments)
        renderAttachments()
        // Marks from the state are applied at load, so a draft's missing fields show at once.
        showMissing(state.missingFields)
        findViewById<View>(R.id.messageForm).show()
    }

    /**
     * Every layout passed here must hold an EditText, since editText is read with !!.
     */
    private fun showField(id: Int, visible: Boolean, value: String) =
        input(id).apply { editText!!.setText(value) }.setVisible(visible)

    private fun showMissing(missing: MissingFields) {
        input(R.id.messageNameLayout).setInputFieldState(missing.missingName, colors)
        input(R.id.messageEmailLayout).setInputFieldState(missing.invalidEmail, colors)
        input(R.id.messageSubjectLayout).setInputFieldState(missing.missingSubject, colors)
        input(R.id.messageTextLayout).setInputFieldState(missing.missingMessage, colors)
        // Each row's error names its field and shows only when that field is in
        // missingCustomFields.
        customFieldRows.forEach { (field, row) ->
            row.findViewById<TextView>(R.id.customFieldError).apply { text = strings.customFieldRequiredError(field.name) }
                .setVisible(field in missing.missingCustomFields)
        }
    }

    private fun renderAttachments() = findViewById<LinearLayout>(R.id.messageAttachments).let { list ->
        list.removeAllViews()
        // Attachments are listed by their names, the keys of the helper's map.
        attachmentHelper.attachments.keys.forEach { list.addView(TextView(this).apply { text = it }) }
    }

    /** The form as typed; a custom field that is not shown keeps its prefilled value. */
    private fun request(): NewConversationRequest {
        val filled = form!!.preFilledForm
        // Each custom field, shown or not, gets a value: the row's current input, or the prefilled
        // value when there is no row.
        val customFields = form!!.customFields.associateWith { field ->
            CustomFieldValue(customFieldRows[field]?.let { valueOf(field, it) } ?: filled.customFieldValues[field.id].orEmpty())
        }
        // customFieldValues keeps only non-empty values keyed by field id, while customFields
        // keeps every field with its value, empty ones included.
        return NewConversationRequest(
            name = text(R.id.messageNameLayout),
            subject = text(R.id.messageSubjectLayout),
            message = text(R.id.messageTextLayout),
            email = text(R.id.messageEmailLayout),
            attachments = attachmentHelper.attachments.values.map { it.uri },
            customFieldValues = customFields.filterValues { it.value.isNotEmpty() }.map { it.key.id to it.value.value }.toMap(),
            customFields = customFields
        )
    }

    /** A dropdown's value is the id of the option picked, "" for none. */
    private fun valueOf(field: CustomField, row: View): String =
        if (field.type == DROPDOWN) field.options.getOrNull(row.findViewById<Spinner>(R.id.customFieldOptions)
            .selectedItemPosition - 1)?.id?.toString().orEmpty()
        else row.findViewById<EditText>(R.id.customFieldText).text.toString()

    private fun input(id: Int) = findViewById<TextInputLayout>(id)
    /**
     * The text as typed, untrimmed.
     */
    private fun text(id: Int) = input(id).editText!!.text.toString()

    companion object {
        private const val PICK_DOCUMENT = 1009
        private const val DROPDOWN = "dropdown"

        /** The intent that opens the contact form. */
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, SendMessageActivity::class.java)
    }
}
