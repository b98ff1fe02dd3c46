package com.melvinia.beacon.internal.presentation.ui.chat

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.LocalizedStrings
import chatserver.ChatServer
import com.melvinia.beacon.BeaconDatastore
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat screen as the app joins it, against the chat server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest : KoinComponent {
    private val server = ChatServer()
    private val datastore = get<BeaconDatastore>().apply { chatApiUrl = server.apiUrl(); chatRealtimeUrl = server.realtimeUrl() }

    @After
    fun stop() {
        get<ChatEventSynchronizerService>().stop()
        server.close()
    }

    private fun open(): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get()

    private fun ChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ChatActivity.input() = findViewById<EditText>(R.id.chatComposeMessageInput)
    private fun ChatActivity.send(text: String) {
        input().setText(text)
        findViewById<Button>(R.id.composeSend).performClick()
    }

    /** The transcript's rows as they are laid out. */
    private fun ChatActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.chatHistoryRecycler)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()
    private fun ChatActivity.row(id: Int, text: String) = rows().firstOrNull { it.text(id) == text }
    private fun ChatActivity.messages() = rows().mapNotNull { it.text(R.id.chatItemMessage) }
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun sentToServer(text: String) = server.chats().flatMap { it.events.values }.any { it.get("body").asString == text }

    @Test
    fun theChatOpensWithTheHeaderTheAvailableAgentsAndTheComposerWhoseSendNeedsText() {
        server.addAgent(7, "Mia Stone")
        val chat = open()
        val avatars = chat.findViewById<AgentsView>(R.id.headerAvatars)
        awaitUntil { avatars.childCount == 1 && avatars.visibility == View.VISIBLE }
        assertEquals("Chat with our team", chat.text(R.id.title))
        assertEquals("We’ll be with you soon", chat.text(R.id.subtitle1))
        assertTrue(chat.findViewById<View>(R.id.chatComposer).visibility == View.VISIBLE)
        val send = chat.findViewById<Button>(R.id.composeSend)
        assertFalse(send.isEnabled)
        chat.input().setText("Hello")
        assertTrue(send.isEnabled)
        chat.input().setText("   ")
        assertFalse(send.isEnabled)
    }

    @Test
    fun aSentMessageShowsAsTheCustomersBubbleAndAFailedOneIsSentAgainOnTap() {
        datastore.email = "ann@example.com"
        val chat = open()
        chat.send("My printer jams")
        awaitUntil { sentToServer("My printer jams") && chat.row(R.id.chatItemMessage, "My printer jams")?.shows(R.id.chatItemStatusText) == false }
        assertEquals("", chat.input().text.toString())
        assertTrue("Help Bot" in chat.rows().mapNotNull { it.text(R.id.chatItemAuthorName) })

        server.setOffline(true)
        chat.send("Are you there?")
        awaitUntil { chat.row(R.id.chatItemMessage, "Are you there?")?.text(R.id.chatItemStatusText) == "Message not sent" }
        server.setOffline(false)
        chat.row(R.id.chatItemMessage, "Are you there?")!!.performClick()
        awaitUntil { sentToServer("Are you there?") && chat.row(R.id.chatItemMessage, "Are you there?")?.shows(R.id.chatItemStatusText) == false }
    }

    @Test
    fun withoutAnEmailTheComposerAsksForOneRefusesAnInvalidOneAndGoesOnWithAValidOne() {
        val chat = open()
        chat.send("Hello")
        val ask = get<LocalizedStrings>().emailValidationLabel()
        awaitUntil { chat.input().hint?.toString() == "Email address" && ask in chat.messages() }
        chat.input().setText("ann@")
        chat.input().onEditorAction(EditorInfo.IME_ACTION_DONE)
        awaitUntil { chat.messages().count { it == ask } == 2 }
        assertTrue(server.chats().isEmpty())
        chat.input().setText("ann@example.com")
        chat.input().onEditorAction(EditorInfo.IME_ACTION_DONE)
        awaitUntil { sentToServer("Hello") && chat.input().hint?.toString() == "How can we help?" }
        assertEquals("ann@example.com", datastore.email)
    }
}
