/*
 * Drives the realtime chat pipeline against a ChatServer. The synchronizer service subscribes to a
 * chat's private and presence channels, parses each pushed event, stores it through ChatEventDao
 * and updates ChatEndInfo's state. The datastore is pointed at the server's URLs as the test
 * instance is built, before the service is resolved. The helpers read back the stored events
 * through mapEvents and the current view state, and awaitUntil polls them while the main looper
 * runs. A second test calls RealtimeEventParser directly to pin how unknown or malformed events
 * are classified.
 */
package com.melvinia.beacon.internal.data.realtime

import app.chat.ChatEndInfo
import app.chat.ChatEndInfo.ChatViewState
import app.chat.sync.CreateChatUseCase
import app.chat.sync.InitChatUseCase
import app.chat.sync.SendChatMessageUseCase
import chat.event.ChatAttachmentEvent
import chat.event.ChatMessageEvent
import chat.mapping.mapEvents
import chatserver.ChatServer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.EndChat
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.ParsingError
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.Unsupported
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeEventsTest : KoinComponent {
    private val server = ChatServer()
    /**
     * Both URLs are set during construction, so the service resolved on the next line and every
     * use case talk to this server.
     */
    private val datastore = get<BeaconDatastore>().apply { chatApiUrl = server.apiUrl(); chatRealtimeUrl = server.realtimeUrl() }
    private val service = get<ChatEventSynchronizerService>()

    /**
     * Stops the service before closing the server, so the service no longer depends on a server
     * that has gone away.
     */
    @After
    fun stop() {
        service.stop()
        server.close()
    }

    /**
     * Maps the raw stored rows into chat events, so assertions see the same typed events the
     * screen would.
     */
    private fun rows() = mapEvents(get<ChatEventDao>().getEvents(), get())
    private fun messages() = rows().filterIsInstance<ChatMessageEvent>()
    /**
     * LiveData's current value, read without an observer; it is null until the state has been set.
     */
    private fun state() = get<ChatEndInfo>().getStateLiveData().value

    @Test
    fun theAgentsEventsComeThroughTheChannelsAndAreStoredAndMapped() = runBlocking {
        datastore.email = "ann@example.com"
        server.addAgent(7, "Mia Stone")
        // Queues the customer's first message as the subject. The chat created next carries it,
        // with the email set just before.
        get<SendChatMessageUseCase>()("Hello", ChatEventStatus.SUBJECT)
        get<CreateChatUseCase>()(false)
        // The service is started only once the chat exists, so it has a chat id to subscribe with.
        service.start()
        val chat = server.chats().single().id
        // Events are pushed only after both channel subscriptions are confirmed; sooner, the
        // server could send them before anyone listens.
        awaitUntil { server.isSubscribed("private-chat-$chat") && server.isSubscribed("presence-chat-$chat") }
        // Before any agent joins, InitChatUseCase(false) reports the agents on offer as Loaded.
        assertEquals(listOf("Mia Stone"), (get<InitChatUseCase>()(false) as InitChatUseCase.AgentUpdate.Loaded).agents.map { it.name })

        server.agentJoins(chat, 7)
        // A join must reach the view state as Started with that agent. After that,
        // InitChatUseCase(true) answers Assigned with the same agent.
        awaitUntil { (state() as? ChatViewState.Started)?.agent?.displayName == "Mia Stone" }
        assertEquals("Mia Stone", (get<InitChatUseCase>()(true) as InitChatUseCase.AgentUpdate.Assigned).agent.name)
        server.agentWrites(chat, 7, "Hi Ann")
        // An agent's message is stored as RECEIVED and attributed to the agent by name.
        awaitUntil { messages().any { it.message == "Hi Ann" && it.status == ChatEventStatus.RECEIVED && it.author.name == "Mia Stone" } }
        server.agentTypes(chat, 7, true)
        // Typing is stored as an isTypingMessage event, and stopping typing must remove that event
        // again.
        awaitUntil { messages().any { it.type == ChatEventType.isTypingMessage && it.author.name == "Mia Stone" } }
        server.agentTypes(chat, 7, false)
        awaitUntil { messages().none { it.type == ChatEventType.isTypingMessage } }
        server.agentSendsFile(chat, 7, "steps.txt", "text/plain", "Press reset.".toByteArray())
        awaitUntil { rows().any { it is ChatAttachmentEvent && it.name == "steps.txt" && it.status == ChatEventStatus.RECEIVED } }

        // Snapshot taken before the malformed, unsupported and leave events, none of which may add
        // or change a stored row.
        val stored = rows()
        // Malformed JSON on the private channel, which the parser classifies as ParsingError.
        server.trigger("private-chat-$chat", "message.added", "{not json")
        // An event.added with an unknown action, which the parser classifies as Unsupported.
        server.trigger("presence-chat-$chat", "event.added", """{"data":{"action":"note.added","chatId":"$chat"}}""")
        server.agentLeaves(chat)
        // An agent leaving moves the state back to AwaitingAgentState without adding a row, as the
        // next assertion checks.
        awaitUntil { state() == ChatViewState.AwaitingAgentState }
        assertEquals(stored, rows())
        server.agentEnds(chat)
        // An agent ending the chat finishes it with the AGENT_END_CHAT reason.
        awaitUntil { state() == ChatViewState.Finished(ChatEndInfo.EndChatReason.AGENT_END_CHAT) }
    }

    @Test
    fun theParserGivesUnsupportedForUnknownNamesAndActionsAndParsingErrorForBadPayloads() {
        val parser = RealtimeEventParser(get())
        // An unknown event name is Unsupported whatever its payload is.
        assertEquals(Unsupported, parser.parse("agent.waved", "{}"))
        assertEquals(Unsupported, parser.parse("event.added", """{"data":{"action":"note.added","chatId":"c"}}"""))
        // Unreadable JSON and a message.added missing its message fields both give ParsingError.
        assertEquals(ParsingError, parser.parse("message.added", "{not json"))
        assertEquals(ParsingError, parser.parse("message.added", """{"data":{"chatId":"c"}}"""))
        // A payload without the data wrapper fails to parse even for a known name.
        assertEquals(ParsingError, parser.parse("agent.joined", """{"type":"agent","displayName":"Mia"}"""))
        // chat.ended.inactive maps to an end with the STALE_USER_ACTIVITY reason, taking the chat
        // id from data.chatId.
        assertEquals(EndChat("c", ChatEndInfo.EndChatReason.STALE_USER_ACTIVITY), parser.parse("chat.ended.inactive", """{"data":{"chatId":"c"}}"""))
    }
}
