/*
 * Checks how LocalizedStrings picks each text and how it fills in names. A non-blank string
 * resource comes first. A label from a config that has an id comes next. A built-in text is the
 * last choice. Koin supplies the shared strings and datastore for the first and third tests. The
 * second test builds its own instances over a Resources subclass that blanks chosen ids, and it
 * sets rawConfig before building each instance.
 */
package app.ui

import android.content.res.Resources
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.LabelsConfigApi
import com.melvinia.beacon.ui.R
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class LocalizedStringsTest : KoinComponent {
    private val strings: LocalizedStrings by inject()
    private val datastore: BeaconDatastore by inject()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun servesTheResourceTextsWithTheNameFilledIn() {
        datastore.rawConfig = BeaconConfigApi(id = "b1", labels = LabelsConfigApi(subjectLabel = "Topic"))

        // The subject resource is not blank, so it wins over the config's "Topic" label.
        assertEquals("the resource comes before the label", "Subject", strings.subjectLabel())
        assertEquals("We're on it!", strings.weAreOnIt())
        // The expected text keeps its trailing space, so the resource text comes back untrimmed.
        assertEquals("Received. ", strings.received())
        assertEquals("How was your chat with Ann?", strings.chatRatingMessage("Ann"))
        assertEquals("Connected to Ann", strings.chatConnectedMessage("Ann"))
        // A null name is filled in as "Agent".
        assertEquals("Agent ended the chat", strings.chatEndedMessage(null))
        // Only the opening sentence of this message is compared.
        assertTrue(strings.chatbotAgentDisconnectedMessage("Ann").startsWith("Ann has disconnected from the chat."))
        assertEquals("Email is required", strings.customFieldRequiredError("Email"))
        // Chat and conversation notifications share one channel id.
        assertEquals(strings.chatNotificationChannelId(), strings.conversationNotificationChannelId())
    }

    @Test
    fun whereTheResourceIsBlankAValidConfigsLabelComesBeforeTheFallback() {
        // These three ids return a single space, which the strings treat as blank.
        val blank = setOf(R.string.hs_beacon_subject, R.string.hs_beacon_chat_ended, R.string.hs_beacon_chat_rating_label)
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getString(id: Int): String = if (id in blank) " " else super.getString(id)
        }
        val labels = LabelsConfigApi(subjectLabel = "Topic", chatEnded = "{{ name }} left")

        datastore.rawConfig = BeaconConfigApi(labels = labels)
        // Building LocalizedStrings directly, rather than injecting it, lets it read the blanking
        // Resources.
        val fromInvalid = LocalizedStrings(resources, datastore)
        // The config has no id, so it counts as invalid, and the subject falls back to the
        // built-in "Subject".
        assertEquals("an invalid config's labels are not taken", "Subject", fromInvalid.subjectLabel())

        datastore.rawConfig = BeaconConfigApi(id = "b1", labels = labels)
        val fromValid = LocalizedStrings(resources, datastore)
        assertEquals("Topic", fromValid.subjectLabel())
        // The "{{ name }}" placeholder in the config label is replaced, so "{{ name }} left" with
        // Ann gives "Ann left".
        assertEquals("Ann left", fromValid.chatEndedMessage("Ann"))
        // The labels set no chatRatingLabel, so the built-in text is used with "Agent" for the
        // null name.
        assertEquals("How was your chat with Agent?", fromValid.chatRatingMessage(null))

        // The new set holds only chatRatingLabel, so the earlier subjectLabel is dropped rather
        // than merged.
        fromValid.updateLabels(LabelsConfigApi(chatRatingLabel = "Rate {{ name }}"))
        assertEquals("Rate Ann", fromValid.chatRatingMessage("Ann"))
        assertEquals("the whole label set is replaced", "Subject", fromValid.subjectLabel())
    }

    @Test
    fun aRequestErrorIsToldByItsCause() {
        // The timeout is also an IOException, yet it must get the timeout text rather than the
        // network text. The HTTP 500 gets the server text, and anything else gets the unknown
        // text.
        val errors = listOf(
            SocketTimeoutException(),
            IOException(),
            HttpException(Response.error<Any>(500, "".toResponseBody())),
            IllegalStateException()
        )
        val texts = listOf(
            R.string.hs_beacon_error_timeout,
            R.string.hs_beacon_error_network,
            R.string.hs_beacon_error_server,
            R.string.hs_beacon_error_unknown
        ).map(app::getString)
        // Both lists are compared in order, so each error lines up with the resource text at the
        // same index.
        assertEquals(texts, errors.map(strings::requestErrorMessage))
    }
}
