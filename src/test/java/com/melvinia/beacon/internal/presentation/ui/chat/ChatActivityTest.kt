/*
 * Tests the chat screen against a ChatServer: the header, the composer, asking for an email,
 * sending and resending, rows bound from chat events, attachments, an agent's arrival, and the end
 * of a chat with its rating. Each test first configures the datastore and the server, opens
 * ChatActivity through openChat, and then polls the screen and the server with awaitUntil. Several
 * tests recreate the activity to check that state survives a turn. withAgent(server) brings an
 * agent into the open chat and returns the chat id that the server's agent calls take. After each
 * test the synchronizer service is stopped and the server closed.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatEndInfo
import app.chat.sync.ChatAttachmentUploader
import app.ui.dpToPx
import attachment.AttachmentInfo
import app.ui.LocalizedStrings
import chat.event.ChatAttachmentEvent
import chat.event.ChatAuthor
import chat.event.ChatEvent
import chat.event.ChatMessageEvent
import chat.view.ChatItemViewFactory
import chat.view.ChatItemViewHolder
import chatserver.ChatServer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import pm.ora.mobile.NotificationsService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The chat screen as the app joins it, against the chat server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest : KoinComponent {
    private val server = ChatServer()
    /**
     * The URLs are set as the test instance is built, so every chat use case and the synchronizer
     * reach this server.
     */
    private val datastore = get<BeaconDatastore>().apply { chatApiUrl = server.apiUrl(); chatRealtimeUrl = server.realtimeUrl() }

    @After
    fun stop() {
        // The synchronizer is stopped before the server closes, so no connection is left open
        // between tests.
        get<ChatEventSynchronizerService>().stop()
        server.close()
    }

    private fun open(): ChatActivity = openChat().get()
    /**
     * True once the server has received a message with this exact text.
     */
    private fun sentToServer(text: String) = server.received(text)

    @Test
    fun theChatOpensWithTheHeaderTheAvailableAgentsAndTheComposerWhoseSendNeedsText() {
        server.addAgent(7, "Mia Stone")
        val chat = open()
        val avatars = chat.findViewById<AgentsView>(R.id.headerAvatars)
        // The header's avatar strip fills in only after the agents list loads, so the test waits
        // for the one agent added above.
        awaitUntil { avatars.childCount == 1 && avatars.visibility == View.VISIBLE }
        assertEquals("Chat with our team", chat.text(R.id.title))
        assertEquals("We’ll be with you soon", chat.text(R.id.subtitle1))
        assertTrue(chat.findViewById<View>(R.id.chatComposer).visibility == View.VISIBLE)
        val send = chat.findViewById<Button>(R.id.composeSend)
        // Send stays disabled while the input is empty or only whitespace.
        assertFalse(send.isEnabled)
        chat.input().setText("Hello")
        assertTrue(send.isEnabled)
        chat.input().setText("   ")
        assertFalse(send.isEnabled)
    }

    @Test
    fun aSentMessageShowsAsTheCustomersBubbleAFailedOneIsSentAgainOnTapAndReopeningClearsItsNotification() {
        datastore.email = "ann@example.com"
        val chat = open()
        chat.send("My printer jams")
        // Done means the server got the message and its bubble shows no status text. The input is
        // then cleared, and the bot's line has been shown.
        awaitUntil { sentToServer("My printer jams") && chat.row(R.id.chatItemMessage, "My printer jams")?.shows(R.id.chatItemStatusText) == false }
        assertEquals("", chat.input().text.toString())
        assertTrue("Help Bot" in chat.rows().mapNotNull { it.text(R.id.chatItemAuthorName) })

        server.setOffline(true)
        chat.send("Are you there?")
        // With the server offline, the bubble is marked as not sent instead of being dropped.
        awaitUntil { chat.row(R.id.chatItemMessage, "Are you there?")?.text(R.id.chatItemStatusText) == "Message not sent" }
        server.setOffline(false)
        // Tapping the failed bubble sends it again once the server is back.
        chat.row(R.id.chatItemMessage, "Are you there?")!!.performClick()
        awaitUntil { sentToServer("Are you there?") && chat.row(R.id.chatItemMessage, "Are you there?")?.shows(R.id.chatItemStatusText) == false }

        // An agent's reply pushed while the chat is away is cleared when the chat is opened again.
        val reply = mapOf("twi_action" to "BEACON_CHAT_AGENT_REPLY", "chatId" to get<ChatEventDao>().getEnvelope()!!.id,
            "eventId" to "e1", "twi_body" to "On it")
        Robolectric.setupService(NotificationsService::class.java).onMessageReceived(RemoteMessage(reply))
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.allNotifications.size)
        // Opening the chat again is expected to remove every notification, including this reply's.
        open()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun withoutAnEmailTheComposerAsksForOneRefusesAnInvalidOneAndGoesOnWithAValidOneAndTurningAddsNoBotLine() {
        // No email is set here, so the first message makes the composer ask for one before
        // anything reaches the server.
        val screen = openChat()
        var chat = screen.get()
        chat.send("Hello")
        val ask = get<LocalizedStrings>().emailValidationLabel()
        awaitUntil { chat.input().hint?.toString() == "Email address" && ask in chat.messages() }
        // After recreation, the composer must still be asking for the email.
        chat = screen.recreate().get()
        chat.input().setText("ann@")
        chat.input().onEditorAction(EditorInfo.IME_ACTION_DONE)
        // An invalid address makes the bot ask again, so the prompt appears at least twice, and no
        // chat is created on the server.
        awaitUntil { chat.input().hint?.toString() == "Email address" && chat.messages().count { it == ask } >= 2 }
        assertTrue(server.chats().isEmpty())
        chat.input().setText("ann@example.com")
        chat.input().onEditorAction(EditorInfo.IME_ACTION_DONE)
        val thanks = get<LocalizedStrings>().chatbotConfirmationMessage()
        // A valid address stores the email and sends the held Hello. The hint then returns to the
        // normal composer prompt, and the bot confirms.
        awaitUntil { sentToServer("Hello") && chat.input().hint?.toString() == "How can we help?" && thanks in chat.messages() }
        assertEquals("ann@example.com", datastore.email)
        chat = screen.recreate().get()
        chat.send("Still there?")
        awaitUntil { sentToServer("Still there?") && "Still there?" in chat.messages() }
        // Exactly two prompts and one confirmation: the later recreation and message must not
        // repeat any bot line.
        assertEquals(listOf(ask, ask, thanks), chat.messages().filter { it == ask || it == thanks })
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun aRecycledRowShowsItsNewItemAndItsTapsActOnItAndAnAgentsLastFileInARunHasTheNormalBubble() {
        val list = open().findViewById<RecyclerView>(R.id.chatHistoryRecycler)
        val taps = mutableListOf<String>()
        // Builds a view holder straight from the factory and binds the events in turn, so the
        // holder shows its last event after having shown an earlier one, as a recycled row would.
        // The three callbacks record resend, open and retry taps with the event id.
        fun row(layout: Int, vararg events: ChatEvent) = ChatItemViewFactory().createViewHolder(list, layout, { taps += "resend ${it.id}" },
            { taps += "open ${it.id}" }, { taps += "retry ${it.id}" }, { _, _ -> }).also { h -> events.forEach { (h as ChatItemViewHolder<ChatEvent>).bind(it) } }.itemView
        // Compares background drawables by constant state, which loaded copies of the same
        // resource share.
        fun View.hasBubble(res: Int) = findViewById<View>(R.id.chatItemBubble).background.constantState == ContextCompat.getDrawable(context, res)!!.constantState
        val ann = ChatAuthor(null, AuthorType.customer, "Ann", "A", null)
        val text = ChatMessageEvent("m1", ChatEventType.message, ChatEventStatus.FAILED, "Hi", "", false, false, false, ann, false)
        val file = ChatAttachmentEvent("f1", "e1", ChatEventStatus.FAILED, ann, "a.txt", "", 1, "text/plain", null, false, true, null, null, false)
        val image = file.copy(id = "i1", mime = "image/png")
        // A failed message rebound to a sent one: tapping it must no longer resend.
        row(R.layout.hs_beacon_chat_item_customer_message, text, text.copy(id = "m2", status = ChatEventStatus.SENT)).performClick()
        row(R.layout.hs_beacon_chat_item_customer_attachment_generic, file, file.copy(id = "f2", status = ChatEventStatus.SENT)).performClick()
        // A sent file rebound to the failed one: tapping its name must retry, and for the failed
        // event's id.
        row(R.layout.hs_beacon_chat_item_customer_attachment_generic, file.copy(id = "f2", status = ChatEventStatus.SENT), file)
            .findViewById<View>(R.id.attachmentName).performClick()
        val sentImage = row(R.layout.hs_beacon_chat_item_customer_attachment_image, image, image.copy(id = "i2", status = ChatEventStatus.SENT))
        sentImage.performClick()
        // Only the rebound failed file acted; the sent message, the sent file and the sent image
        // recorded nothing.
        assertEquals(listOf("retry f1"), taps)
        // The sent image, a customer's only bubble in its run, has the initial bubble.
        assertTrue(sentImage.hasBubble(R.drawable.hs_beacon_customer_chat_initial_bubble_bg))
        val agentFile = file.copy(id = "f3", status = ChatEventStatus.RECEIVED, author = ChatAuthor(7, AuthorType.agent, "Mia Stone", "MS", null))
        // An agent's file on its own is the last in its run, so it has the normal bubble rather
        // than the initial one.
        assertTrue(row(R.layout.hs_beacon_chat_item_agent_attachment_generic, agentFile).hasBubble(R.drawable.hs_beacon_agent_chat_normal_bubble_bg))
    }

    private fun ChatActivity.withAgent() = withAgent(server)

    /**
     * Sets an email, so no address is asked for, enables ratings and attachments in the config,
     * and adds agent 7 to the server.
     */
    private fun agentReady() {
        datastore.email = "ann@example.com"
        datastore.rawConfig = BeaconConfigApi(
            id = "b1", display = DisplayConfigApi("#1F6FEB"), messaging = MessagingConfigApi(chat = ChatConfigApi(ratingsEnabled = true), contactForm = ContactFormConfigApi(allowAttachments = true))
        )
        server.addAgent(7, "Mia Stone")
    }

    @Test
    fun anAgentWhoJoinsShowsInTheHeaderAlsoAfterATurnAndTheirTypingMessagesAndFilesShowGroupedByAuthor() {
        agentReady()
        val screen = openChat()
        val id = screen.get().withAgent()
        val chat = screen.recreate().get()
        val header = chat.window.decorView
        awaitUntil { chat.text(R.id.title) == "Chat with our team" && chat.text(R.id.assignedAgentName) == "Mia Stone" }
        // The assigned agent's name and avatar are shown, and the strip of available agents is
        // hidden.
        assertEquals(listOf(true, true, false), listOf(R.id.assignedAgentName, R.id.assignedAgent, R.id.headerAvatars).map { header.shows(it) })
        // The turned screen's connection replaces the old one; the agent types until it is there.
        awaitUntil { server.agentTypes(id, 7, true); chat.rows().any { it.shows(R.id.chatItemLoadingDots) } }
        server.agentTypes(id, 7, false)
        server.agentWrites(id, 7, "Hi Ann")
        server.agentWrites(id, 7, "How can I help?")
        server.agentSendsFile(id, 7, "steps.txt", "text/plain", "Press reset.".toByteArray())
        server.agentSharesLink(id, 7, "http://127.0.0.1/guide", "Reset guide", "Hold the button for five seconds.")
        // The typing indicator must be gone once the messages, the file and the link have arrived.
        awaitUntil { chat.row(R.id.attachmentName, "steps.txt") != null && chat.row(R.id.chatItemUnfurledTitle, "Reset guide") != null }
        assertTrue(chat.rows().none { it.shows(R.id.chatItemLoadingDots) })
        val margin = { text: String -> (chat.row(R.id.chatItemMessage, text)!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin }
        // The first message in a run by the same author has a 16 dp top margin. The next message
        // by that author has none, which groups them.
        assertEquals(16.dpToPx(), margin("Hi Ann"))
        assertEquals(0, margin("How can I help?"))
    }

    @Test
    fun pickedFilesUploadAndShowUpToTheLimitAndAnAgentsImageDownloadsAndOpensOnTap() {
        agentReady()
        val chat = open()
        val id = chat.withAgent()
        val app = RuntimeEnvironment.getApplication()
        // The file provider caches its roots, which are an earlier test's folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        val file = File(app.cacheDir, "report.txt").apply { writeText("The printer jams.") }
        val uri = FileProvider.getUriForFile(app, "pm.ora.mobile.beacon.fileprovider", file)
        chat.findViewById<View>(R.id.chatAttachmentIcon).performClick()
        // The attach button opens the system document picker; the test waits for that request.
        awaitUntil { shadowOf(chat).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_OPEN_DOCUMENT }
        // Returns the file's content URI as if it had been picked.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        awaitUntil { chat.row(R.id.attachmentName, "report.txt") != null }
        // The server must have received one event carrying one attachment.
        assertTrue(server.chats().single().events.values.any { it.getAsJsonArray("attachments")?.size() == 1 })

        // Nine more uploads through the uploader, bringing the chat to ten attachments without
        // using the picker.
        repeat(9) { kotlinx.coroutines.runBlocking { get<ChatAttachmentUploader>().uploadAttachment(uri, AttachmentInfo("report.txt", 17, "text/plain")) } }
        awaitUntil { chat.rows().count { it.text(R.id.attachmentName) == "report.txt" } == 10 }
        chat.findViewById<View>(R.id.chatAttachmentIcon).performClick()
        // With ten attachments shown, another tap on attach shows a limit error on the input
        // instead of opening the picker.
        awaitUntil { chat.input().error?.toString() == "You have reached the most attachments allowed." }

        // The agent's picture is stored before the screen shows it; its first load then fails.
        server.agentSendsFile(id, 7, "screen.png", "image/png", "png".toByteArray())
        val end = System.currentTimeMillis() + 30_000
        // Polls the database directly, without running the main looper, so the image is stored
        // before the screen gets the chance to show it.
        while (get<ChatEventDao>().getEvents().none { it.attachments.any { a -> a.name == "screen.png" } } && System.currentTimeMillis() < end) Thread.sleep(20)
        // Going offline now makes the screen's first load of the image fail.
        server.setOffline(true)
        val image = { chat.rows().first { it.findViewById<View>(R.id.chatItemImageAgent) != null } }
        awaitUntil { chat.rows().any { it.findViewById<View>(R.id.chatItemImageAgent) != null } && image().shows(R.id.chatItemImageErrorContainer) }
        server.setOffline(false)
        image().findViewById<View>(R.id.chatItemTapToRetry).performClick()
        // Retry starts a new download right away, so the error state is replaced by the
        // downloading state.
        assertTrue(image().shows(R.id.chatItemDownloadingContainer) && !image().shows(R.id.chatItemImageErrorContainer))
        image().findViewById<View>(R.id.chatItemImageAgent).performClick()
        // Tapping the image opens it through a chooser, and its bytes have been saved under the
        // cache folder.
        awaitUntil { shadowOf(chat).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        assertEquals("png", File(app.cacheDir, "screen.png").readText())
    }

    @Test
    fun endingTheChatShowsTheEndLineThenTheRatingWhoseSubmissionClosesTheChat() {
        agentReady()
        val chat = open()
        chat.withAgent()
        chat.findViewById<View>(R.id.btnExit).performClick()
        awaitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUntil {
            "You ended the chat" in chat.lineItems() &&
                chat.text(R.id.ratingViewTitle) == "How was your chat with Mia Stone?"
        }
        assertEquals("Chat ended", chat.text(R.id.title))
        chat.findViewById<View>(R.id.positiveRating).performClick()
        // The read-only feedback field becomes enabled only after a rating is chosen; tapping it
        // switches to the edit field.
        awaitUntil { chat.findViewById<View>(R.id.ratingFeedbackReadOnly).isEnabled }
        chat.findViewById<View>(R.id.ratingFeedbackReadOnly).performClick()
        val feedback = chat.findViewById<EditText>(R.id.ratingFeedbackEditMode)
        feedback.setText("a".repeat(490))
        // The counter shows what is left: 490 typed characters leave 10, so the limit is 500.
        awaitUntil { chat.text(R.id.ratingFeedbackCharCount) == "10" }
        feedback.setText("Quick and kind")
        chat.findViewById<View>(R.id.btnDone).performClick()
        // Done sends the rating together with the typed feedback to the server.
        awaitUntil { server.chats().single().rating == "POSITIVE" }
        assertEquals("Quick and kind", server.chats().single().feedback)
        chat.findViewById<View>(R.id.ratingConfirmationButton).performClick()
        // Closing the confirmation finishes the screen and clears the ended state.
        awaitUntil { chat.isFinishing && !get<ChatEndInfo>().isEnded() }
    }

    @Test
    fun leavingDuringTheRatingSkipsItAndClearsTheEndedChatSoTheNextChatStartsClean() {
        agentReady()
        val chat = open()
        // Here the agent ends the chat, unlike the test above where the customer ends it.
        server.agentEnds(chat.withAgent())
        awaitUntil { chat.text(R.id.ratingViewTitle) == "How was your chat with Mia Stone?" }
        @Suppress("DEPRECATION")
        chat.onBackPressed()
        awaitUntil { chat.isFinishing && !get<ChatEndInfo>().isEnded() }

        // The next chat, turned before its first message, is not ended by the earlier chat's end.
        val next = openChat()
        // Waits for the new screen's agent list before recreating it, so the recreation happens
        // after the screen has loaded.
        awaitUntil { next.get().findViewById<AgentsView>(R.id.headerAvatars).childCount == 1 }
        val turned = next.recreate().get()
        turned.send("Printer again")
        awaitUntil { sentToServer("Printer again") && "Printer again" in turned.messages() }
        // A chat that starts clean shows no end line, keeps the normal title and does not finish.
        assertEquals(emptyList<String>(), turned.lineItems())
        assertEquals("Chat with our team" to false, turned.text(R.id.title) to turned.isFinishing)
    }
}
