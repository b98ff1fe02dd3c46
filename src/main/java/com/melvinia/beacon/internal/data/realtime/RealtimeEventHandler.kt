/*
 * Dispatches each realtime channel event to the chat's repositories and state. handle parses the
 * name and payload with RealtimeEventParser, then acts by case. Message events fetch the event and
 * pass it to ChatEventReceiver. Agent events update the stored agent and ChatEndInfo. Typing
 * events insert or delete one local typing event. A customer timeout sends the timeout message.
 */
package com.melvinia.beacon.internal.data.realtime

import app.chat.ChatEndInfo
import app.chat.ChatEventSender
import app.chat.sync.ChatEventReceiver
import chat.mapping.ChatEventRepository
import chat.mapping.ChatRepository
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AddMessage
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentJoined
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentLeft
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTyping
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTypingStopped
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.EndChat
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.InactivityCustomer
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.ParsingError
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.Unsupported
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.UpdateMessage
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Hands each realtime event on, in the order they arrive: new and updated events are fetched,
 * stored and received; the agent's joining, leaving and ending go to ChatEndInfo; the agent's
 * typing shows as a typing event.
 */
internal class RealtimeEventHandler(
    private val parser: RealtimeEventParser,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatEventReceiver: ChatEventReceiver,
    private val chatEventSender: ChatEventSender,
    private val chatEndInfo: ChatEndInfo,
    private val chatErrorHandler: ChatErrorHandler
) {
    /**
     * runBlocking holds the calling thread until the work of one event finishes, so events are
     * handled one at a time in the order they arrive.
     */
    fun handle(eventName: String, data: String) = runBlocking<Unit> {
        when (val event = parser.parse(eventName, data)) {
            is AddMessage -> receive(event.eventId)
            is UpdateMessage -> receive(event.eventId)
            is AgentJoined -> {
                // The agent is stored before ChatEndInfo starts with it.
                chatRepository.setAgent(event.agent)
                chatEndInfo.startWithAgent(event.agent)
            }
            is AgentLeft -> {
                // Clears the stored agent, then waits for another.
                chatRepository.setAgent(null)
                chatEndInfo.setAwaitingAgent()
            }
            is AgentTyping -> if (!event.isNote) chatEventRepository.insertEvent(
                ChatEventApi(id = AGENT_IS_TYPING_EVENT_ID, type = ChatEventType.isTypingMessage, author = chatRepository.getAgent()),
                ChatEventStatus.LOCAL_ONLY
            )
            is AgentTypingStopped -> if (!event.isNote) chatEventRepository.deleteEvent(AGENT_IS_TYPING_EVENT_ID)
            is EndChat -> chatEndInfo.finishChat(event.reason)
            // The customer went inactive, so a timeout message is sent through ChatEventSender.
            InactivityCustomer -> chatEventSender.sendTimeoutMessage()
            // Nothing else is done for these, so an unreadable payload never throws out of handle.
            ParsingError, Unsupported -> Timber.w("Realtime event $eventName not handled: $event")
        }
    }

    /**
     * AddMessage and UpdateMessage take the same path: the event is fetched by id, and then the
     * stored events are received.
     */
    private suspend fun receive(eventId: String) {
        try {
            chatEventRepository.fetchEvent(eventId)
            chatEventReceiver.receiveChatEvents()
        } catch (throwable: Exception) {
            // An Exception from fetching or receiving goes to the error handler instead of out of
            // handle.
            chatErrorHandler.handleChatMissingOrIgnore(throwable)
        }
    }

    private companion object {
        /**
         * The fixed id of the agent's typing event.
         */
        const val AGENT_IS_TYPING_EVENT_ID = "AGENT_IS_TYPING_EVENT_ID"
    }
}
