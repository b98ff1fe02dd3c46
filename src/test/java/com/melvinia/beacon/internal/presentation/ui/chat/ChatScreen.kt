package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chatserver.ChatServer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.ui.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The chat screen as a user drives it: typing, sending and reading the transcript. */
internal fun openChat(intent: Intent = ChatActivity.newIntent(RuntimeEnvironment.getApplication())): ActivityController<ChatActivity> =
    Robolectric.buildActivity(ChatActivity::class.java, intent).setup()

internal fun ChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
internal fun ChatActivity.input() = findViewById<EditText>(R.id.chatComposeMessageInput)
internal fun ChatActivity.send(text: String) {
    input().setText(text)
    findViewById<Button>(R.id.composeSend).performClick()
}

/** The transcript's rows as they are laid out. */
internal fun ChatActivity.rows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.chatHistoryRecycler)
    list.measure(0, 0)
    // RecyclerView only creates views for rows inside its laid-out bounds. Measuring with 0
    // (unspecified, no size) and laying out into a 1000 by 20000 box makes childCount cover the
    // whole transcript, not just the rows that fit a real screen.
    list.layout(0, 0, 1000, 20000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

internal fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()
internal fun ChatActivity.row(id: Int, text: String) = rows().firstOrNull { it.text(id) == text }
internal fun ChatActivity.messages() = rows().mapNotNull { it.text(R.id.chatItemMessage) }
internal fun ChatActivity.lineItems() = rows().mapNotNull { it.text(R.id.chatItemLineItemText) }
internal fun View.shows(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE
internal fun ChatServer.received(text: String) = chats().flatMap { it.events.values }.any { it.get("body").asString == text }

/** The customer's first message, then the server's agent 7, Mia Stone (added by the test), joins; gives the chat's id. */
internal fun ChatActivity.withAgent(server: ChatServer): String {
    send("Hello")
    // Wait for the server to hold the message first. Until then the chat may not exist, and last()
    // would pick an older chat or throw on an empty list.
    awaitUntil { server.received("Hello") }
    val id = server.chats().last().id
    // The agent joins only once the app listens on the chat's presence channel, so that the join
    // reaches the screen.
    awaitUntil { server.isSubscribed("presence-chat-$id") }
    server.agentJoins(id, 7)
    // Both the name and the header's visibility are awaited, because the name can be set while the
    // header is still hidden.
    awaitUntil { text(R.id.assignedAgentName) == "Mia Stone" && findViewById<View>(R.id.assignedAgent).visibility == View.VISIBLE }
    return id
}

/** The app pointed at the server, where the customer chats with Mia Stone, then leaves the chat's screen; gives the chat's id. */
internal fun KoinComponent.leaveAChatWithAnAgent(server: ChatServer): String {
    // The datastore must point at the server before the chat screen opens, or the screen would
    // talk to its default endpoints.
    get<BeaconDatastore>().apply { chatApiUrl = server.apiUrl(); chatRealtimeUrl = server.realtimeUrl(); email = "ann@example.com" }
    // The agent must be known to the server as 7 before withAgent makes 7 join.
    server.addAgent(7, "Mia Stone")
    val chat = openChat()
    // The screen is fully torn down after the agent joined, so the chat lives on server-side with
    // no screen open.
    return chat.get().withAgent(server).also { chat.pause().stop().destroy() }
}
