/*
 * Drives the message form screen under Robolectric, with a Koin ApiClient that delegates to
 * MockBeaconApi. Uploads can be made to fail through uploadFails, and createConversation records
 * what it was given into started. Each test writes a contact form config into BeaconDatastore and
 * opens the activity through open(), which waits until the form is visible. fillAndSend types into
 * the fields, picks a spinner option, attaches one file through a faked document picker and taps
 * send. The assertions cover the prefilled fields, validation errors, the recorded request, the
 * datastore and attachment state after sending, and the saved draft.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import app.conversation.model.Attachment
import app.conversation.model.NewConversationRequest
import app.timeline.TimelineEventHistory
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.ui.R
import java.io.File
import java.io.IOException
import mock.ApiClient
import mock.MockBeaconApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SendMessageActivityTest : KoinComponent {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only after the mock's createConversation has returned, so a null here means no
     * conversation call finished.
     */
    private var started: List<Any>? = null
    /**
     * Read on every upload call, so setting it inside a test before sending makes each upload
     * throw IOException("offline").
     */
    private var uploadFails = false

    /** MockBeaconApi, recording what starts the conversation. */
    @Before
    fun api() = loadKoinModules(module {
        // The @Before method reloads this module for every test, so each test gets a fresh
        // recording client whose overrides read this instance's fields.
        single<ApiClient> {
            val mock = MockBeaconApi(get())
            // Every ApiClient member not overridden below goes straight to the mock.
            object : ApiClient by mock {
                override suspend fun uploadAttachment(attachment: Attachment) =
                    if (uploadFails) throw IOException("offline") else mock.uploadAttachment(attachment)

                // The recorded list has a fixed order (attachment IDs, custom fields, timeline
                // events, metadata), and the send test compares against that order.
                override suspend fun createConversation(request: NewConversationRequest, customFields: List<CustomFieldValue>,
                    events: List<TimelineEvent>, metadata: Map<String, String>) =
                    mock.createConversation(request, customFields, events, metadata)
                        .also { started = listOf(request.attachmentIds, customFields, events, metadata) }
            }
        }
    })

    private fun open(showSubject: Boolean = true): ActivityController<SendMessageActivity> {
        // The second ContactFormConfigApi flag comes from showSubject and the other three are set
        // true; the config must be written before the activity is built so the form reads it.
        get<BeaconDatastore>().rawConfig = BeaconConfigApi("beacon", display = DisplayConfigApi("#1292EE"),
            messaging = MessagingConfigApi(contactForm = ContactFormConfigApi(true, showSubject, true, true)))
        // setup() takes the activity through create, start and resume, then awaitUntil blocks
        // until messageForm is visible so every test begins on the form itself.
        return Robolectric.buildActivity(SendMessageActivity::class.java, SendMessageActivity.newIntent(app)).setup()
            .also { awaitUntil { it.get().visible(R.id.messageForm) } }
    }

    /** A file through the app's file provider (its cached roots are an earlier test's folders). */
    private fun file() = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as HashMap<*, *>).clear() }.let { FileProvider.getUriForFile(app, "pm.ora.mobile.beacon.fileprovider",
        File(app.cacheDir, "report.txt").apply { writeText("The printer jams.") }) }

    /**
     * Only View.VISIBLE counts, so INVISIBLE and GONE both read as not visible.
     */
    private fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.visible(id: Int) = window.decorView.visible(id)
    /**
     * The !! makes the test fail at once if the layout holds no EditText.
     */
    private fun Activity.field(id: Int) = findViewById<TextInputLayout>(id).editText!!
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * An error is detected only by the box background matching the error colour resource, not by
     * any error text on the layout.
     */
    private fun Activity.hasError(id: Int) =
        findViewById<TextInputLayout>(id).boxBackgroundColor == getColor(R.color.hs_beacon_input_field_error_bg)
    /**
     * Rows come back in layout order; the tests use row 0 as the custom field with a text box and
     * row 1 as the one with a spinner.
     */
    private fun Activity.rows() = findViewById<LinearLayout>(R.id.messageCustomFields).let { (0 until it.childCount).map(it::getChildAt) }
    private fun View.spinner() = findViewById<Spinner>(R.id.customFieldOptions)
    private fun View.edit() = findViewById<EditText>(R.id.customFieldText)

    /**
     * Does not wait for the result; callers await the confirmation or the error view themselves.
     */
    private fun fillAndSend(form: Activity) {
        listOf(R.id.messageNameLayout to "Ann", R.id.messageEmailLayout to "ann@example.com", R.id.messageSubjectLayout to "Printer",
            R.id.messageTextLayout to "It jams").forEach { (id, text) -> form.field(id).setText(text) }
        // Position 2 in the spinner row is the option that the send test expects to arrive as
        // CustomFieldValue("5").
        form.rows()[1].spinner().setSelection(2)
        form.findViewById<View>(R.id.messageAttach).performClick()
        // Robolectric keeps the intent the screen started for a result; the test requires it to be
        // ACTION_OPEN_DOCUMENT.
        val picker = shadowOf(form).nextStartedActivityForResult.intent.also { assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.action) }
        // Returns RESULT_OK with the content URI of report.txt, as if the user had picked that
        // file.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file()))
        form.findViewById<View>(R.id.messageSend).performClick()
    }

    @Test
    fun theFormShowsTheFieldsTheConfigAsksForFilledFromThePrefilledForm() {
        // The map pairs custom field IDs with values: the assertions expect ID 5 to fill the text
        // row with "card 12", and ID 2 with value "5" to select the option labelled blue.
        get<BeaconDatastore>().preFilledForm = PreFilledForm("Ann", "Printer", "It jams", listOf(file().toString()),
            mapOf(5 to "card 12", 2 to "5"), "ann@example.com")
        // With showSubject false the subject field stays hidden, which the next checks confirm.
        val form = open(showSubject = false).get()
        assertEquals(listOf("Ann", "ann@example.com", "It jams"),
            listOf(R.id.messageNameLayout, R.id.messageEmailLayout, R.id.messageTextLayout).map { form.field(it).text.toString() })
        assertTrue(!form.visible(R.id.messageSubjectLayout) && form.rows()[1].spinner().selectedItem == "blue")
        assertEquals("card 12", form.rows()[0].edit().text.toString())
        // The attachment row shows the file's display name, not its URI.
        assertEquals("report.txt", (form.findViewById<LinearLayout>(R.id.messageAttachments).getChildAt(0) as TextView).text)
    }

    @Test
    fun sendingAnIncompleteFormShowsWhatIsMissingAndSendsNothing() {
        val form = open().get()
        // An email without an @ while name, subject and message stay empty, so every required
        // field should fail.
        form.field(R.id.messageEmailLayout).setText("ann at example")
        form.findViewById<View>(R.id.messageSend).performClick()
        // Waits for the message field's error first; the other fields are checked once that one
        // shows.
        awaitUntil { form.hasError(R.id.messageTextLayout) }
        assertTrue(listOf(R.id.messageNameLayout, R.id.messageEmailLayout, R.id.messageSubjectLayout).all { form.hasError(it) })
        // Only the spinner row shows an error, and its text names the field.
        assertEquals(listOf(false, true), form.rows().map { it.visible(R.id.customFieldError) })
        assertEquals("Favorite Color is required", form.rows()[1].findViewById<TextView>(R.id.customFieldError).text)
        // Validation failing must stop the send before any conversation call.
        assertNull(started)
    }

    @Test
    fun sendingStartsTheConversationWithTheTimelineThenClearsTheDraftAndShowsTheConfirmation() {
        // TimelineEventHistory outlives a single test, so it is cleared first, leaving exactly the
        // two events recorded below.
        TimelineEventHistory.clear()
        val timeline = listOf(TimelineEvent.Search("printer"), TimelineEvent.ArticleViewed("Jams", "http://docs.test/jams"))
        timeline.forEach(TimelineEventHistory::record)
        val datastore = get<BeaconDatastore>()
        // These session attributes are expected to come through as the conversation's metadata.
        datastore.sessionAttributes = mutableMapOf("plan" to "pro")
        val controller = open()
        val form = controller.get().also(::fillAndSend)
        awaitUntil { form.visible(R.id.messageSent) }
        assertEquals("We're on it!", form.text(R.id.messageSentTitle))
        // Pausing after the confirmation lets the screen's pause handling run, so the draft check
        // below shows that what is stored is the empty form rather than the sent text.
        controller.pause()

        // One mock attachment ID for the uploaded file, the spinner choice as a single
        // CustomFieldValue, both timeline events in recording order, and the session attributes as
        // metadata.
        assertEquals(listOf(listOf("MOCK_ATTACHMENT_ID"), listOf(CustomFieldValue("5")), timeline, mapOf("plan" to "pro")), started)
        assertTrue(!datastore.shouldIdentifyCustomer && datastore.pushTokenRegistered)
        assertEquals(EMPTY_PREFILLED_FORM, datastore.contactFormDraft)
        // A successful send leaves no pending attachments and empties the recent timeline.
        assertTrue(get<AttachmentHelper>().attachments.isEmpty() && TimelineEventHistory.recent().isEmpty())
    }

    @Test
    fun aHalfFilledFormLeftIsKeptAsADraftThatTheNextOpeningShows() {
        // Types into the message and the text row and then destroys the screen without sending, so
        // only a saved draft can carry the text over.
        open().apply {
            get().field(R.id.messageTextLayout).setText("It jams")
            get().rows()[0].edit().setText("card 12")
        }.pause().stop().destroy()
        // A new activity over the same Koin singletons, which should read the draft back.
        val form = open().get()
        assertEquals("It jams" to "card 12", form.field(R.id.messageTextLayout).text.toString() to form.rows()[0].edit().text.toString())
    }

    @Test
    fun aFailedUploadShowsWhichFileFailedAndStartsNoConversation() {
        // Every upload now throws, so the send must stop before createConversation is reached.
        uploadFails = true
        val form = open().get().also(::fillAndSend)
        awaitUntil { form.visible(R.id.messageError) }
        // The error names the file by its display name.
        assertEquals("report.txt could not be uploaded.", form.text(R.id.messageError))
        assertNull(started)
    }
}
