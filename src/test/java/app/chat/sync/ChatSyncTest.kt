/*
 * Drives the chat flow end to end under Robolectric. The use cases come from the Koin graph, and
 * the datastore is pointed at a local ChatServer's API and realtime URLs. Each test stores
 * messages, creates the chat and starts the synchronizer service. It then polls the DAO, the
 * chat-end view state and the server's recorded chats with awaitUntil until the expected outcome
 * appears. After each test the service is stopped first and the server closed second.
 */
package app.chat.sync

import android.net.Uri
import androidx.core.content.FileProvider
import app.chat.ChatEndInfo
import app.chat.ChatEndInfo.ChatViewState
import app.chat.HelpBot
import app.ui.LocalizedStrings
import attachment.AttachmentInfo
import chat.event.ChatAttachmentEvent
import chat.mapping.ChatDatastore
import chat.mapping.ChatEventRepository
import chat.mapping.mapEvents
import chatserver.ChatServer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat's use cases as the Koin definitions join them, against the chat server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatSyncTest : KoinComponent {
    private val server = ChatServer()
    /**
     * The URLs are set in the field initialiser, so they are in place before any test body runs a
     * use case.
     */
    private val datastore = get<BeaconDatastore>().apply { chatApiUrl = server.apiUrl(); chatRealtimeUrl = server.realtimeUrl() }
    private val dao = get<ChatEventDao>()
    private val service = get<ChatEventSynchronizerService>()
    private val chatEndInfo = get<ChatEndInfo>()

    @After
    fun stop() {
        service.stop()
        server.close()
    }

    private fun events() = dao.getEvents()
    private fun state() = chatEndInfo.getStateLiveData().value
    /**
     * True once a stored event with exactly this body has SENT status. The tests poll it with
     * awaitUntil rather than checking it once.
     */
    private fun sent(body: String) = events().any { it.event.body == body && it.event.status == ChatEventStatus.SENT }

    /** As ChatReducer does: the first message kept as SUBJECT, the chat created, its service started on Remote. */
    private suspend fun startChat(message: String): ChatServer.Chat {
        get<SendChatMessageUseCase>()(message, ChatEventStatus.SUBJECT)
        get<CreateChatUseCase>()(false)
        service.start()
        // The message is stored as SUBJECT before the chat is created, and it is expected to reach
        // SENT only after the service starts. single() then fails if the server recorded zero
        // chats or several.
        awaitUntil { sent(message) }
        return server.chats().single()
    }

    @Test
    fun theFirstMessageCreatesTheChatAndIsSentOnItsSubscribedChannel() = runBlocking {
        datastore.email = "ann@example.com"
        val chat = startChat("My printer jams")
        // The envelope kept by the DAO carries the server's chat id, which ties local storage to
        // the created chat.
        assertEquals(chat.id, dao.getEnvelope()!!.id)
        assertEquals(ChatViewState.CreatedState, state())
        assertEquals("My printer jams", chat.events.values.single().get("body").asString)
        // The author of the one local event must match the customer id the server assigned, read
        // as a Long from the chat's JSON.
        assertEquals(chat.customer.get("id").asLong, events().single().author.id)
        // Subscription is awaited, not asserted at once. Both the private and the presence channel
        // names embed the chat id.
        awaitUntil { server.isSubscribed("private-chat-${chat.id}") && server.isSubscribed("presence-chat-${chat.id}") }
    }

    @Test
    fun withoutAnEmailTheHelpBotAsksForOneAndOnlyAValidOneGoesOn() = runBlocking {
        get<SendChatMessageUseCase>()("Hello", ChatEventStatus.SUBJECT)
        get<CreateChatUseCase>()(false)
        // With no email set, creating the chat stops at MissingEmailState, and the server records
        // no chat.
        awaitUntil { state() == ChatViewState.MissingEmailState }
        assertTrue(server.chats().isEmpty())
        val helpBot = get<HelpBot>()
        helpBot.onMissingEmail()
        val validate = get<ChatValidateEmailUseCase>()
        assertEquals(ChatValidateEmailUseCase.Result.Invalid, validate("ann@"))
        helpBot.onInvalidEmail()
        // The invalid address is rejected and not stored. So the help bot's prompt appears twice:
        // once for the missing email and once for the invalid one.
        assertFalse(datastore.userHasEmail())
        val ask = get<LocalizedStrings>().emailValidationLabel()
        assertEquals(listOf(ask, ask), events().filter { it.author.displayName == "Help Bot" }.map { it.event.body })
        assertEquals(ChatValidateEmailUseCase.Result.Valid, validate("ann@example.com"))
        assertEquals("ann@example.com", datastore.email)
        // After a valid email is stored, the second creation call with true goes ahead. The
        // earlier Hello, kept locally, is then sent as the chat's only event.
        get<CreateChatUseCase>()(true)
        service.start()
        awaitUntil { sent("Hello") }
        assertEquals("Hello", server.chats().single().events.values.single().get("body").asString)
    }

    /** A file through the app's file provider (its cached roots are an earlier test's folders). */
    private fun file(): Uri = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as HashMap<*, *>).clear() }.let {
            // The provider's static sCache is cleared by reflection, so its roots are rebuilt for
            // this run's cache directory. The file is written there before a content Uri is made
            // for it.
            val app = RuntimeEnvironment.getApplication()
            FileProvider.getUriForFile(app, "pm.ora.mobile.beacon.fileprovider", File(app.cacheDir, "report.txt").apply { writeText("The printer jams.") })
        }

    /**
     * Maps the stored events with the mapping function, whose second argument comes from Koin, and
     * keeps only the attachment events.
     */
    private fun attachments() = mapEvents(events(), get()).filterIsInstance<ChatAttachmentEvent>()

    @Test
    fun pickedFilesUploadWithinTheLimitFailuresRetryAndAgentFilesDownload() = runBlocking {
        datastore.email = "ann@example.com"
        val chat = startChat("Hello")
        val limit = get<CheckMaxAttachmentsUseCase>()
        assertEquals(CheckMaxAttachmentsUseCase.Result.Ok, limit.checkLimit(0))
        // The check passes at zero and reports LimitReached at exactly MAX_ATTACHMENTS.
        assertEquals(CheckMaxAttachmentsUseCase.Result.LimitReached, limit.checkLimit(CheckMaxAttachmentsUseCase.MAX_ATTACHMENTS))

        val picked = get<AttachmentHelper>().createAttachment(file())
        // While the server is offline, both the upload and the following message fail, so exactly
        // two events end up FAILED.
        server.setOffline(true)
        get<ChatAttachmentUploader>().uploadAttachment(Uri.parse(picked.uri), AttachmentInfo(picked.name, picked.file.size, picked.file.mimeType!!))
        get<SendChatMessageUseCase>()("Here it is")
        awaitUntil { events().count { it.event.status == ChatEventStatus.FAILED } == 2 }
        server.setOffline(false)
        // Once the server is back, each failed event is resent by its id through the repository.
        events().filter { it.event.status == ChatEventStatus.FAILED }.forEach { get<ChatEventRepository>().resend(it.event.id) }
        awaitUntil { sent("Here it is") && attachments().size == 1 }

        val download = get<DownloadAttachmentUseCase>()
        // The cast fails the test for any result other than Success. The downloaded file must hold
        // exactly what was uploaded.
        val uploaded = download(attachments().single()) as DownloadAttachmentUseCase.DownloadResult.Success
        assertEquals("The printer jams.", uploaded.file.readText())
        server.addAgent(7, "Mia")
        // The agent is registered under id 7 before sending. The URL returned picks that
        // attachment out from among the events.
        val url = server.agentSendsFile(chat.id, 7, "steps.txt", "text/plain", "Press reset.".toByteArray())
        awaitUntil { attachments().any { it.url == url } }
        val fromAgent = download(attachments().single { it.url == url }) as DownloadAttachmentUseCase.DownloadResult.Success
        assertEquals("Press reset.", fromAgent.file.readText())
    }

    @Test
    fun theUserEndsAndRatesTheChatAndResettingClearsItsData() = runBlocking {
        datastore.email = "ann@example.com"
        val chat = startChat("Hello")
        get<UserEndsChatUseCase>()()
        assertTrue(chat.endedByCustomer)
        // Ending the chat marks it as ended by the customer on the server and moves the view state
        // to Finished, with the user-ended, unassigned reason.
        awaitUntil { state() == ChatViewState.Finished(ChatEndInfo.EndChatReason.USER_END_CHAT_UNASSIGNED) }
        get<RateChatUseCase>().execute(RateChatUseCase.RatingValue.POSITIVE, "Quick and kind")
        // The rating reaches the server as the enum's name, together with the feedback text.
        assertEquals("POSITIVE" to "Quick and kind", chat.rating to chat.feedback)
        // Resetting empties the events and the envelope and puts the stored chat state back to
        // IDLE. The view state then returns to InitialState.
        get<ChatResetter>().resetChat()
        assertTrue(events().isEmpty())
        assertNull(dao.getEnvelope())
        assertEquals(ChatEndInfo.ChatState.IDLE, get<ChatDatastore>().state)
        awaitUntil { state() == ChatViewState.InitialState }
    }
}
