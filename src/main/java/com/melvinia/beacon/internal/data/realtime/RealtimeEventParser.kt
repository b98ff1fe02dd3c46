/*
 * Turns a realtime event name and its JSON payload into one RealtimeEventData value. parse picks a
 * handler from the event type, and each handler decodes the payload with one of the adapters built
 * once in the constructor. A null decode or a missing required field gives ParsingError, and types
 * with no handler give Unsupported. Any exception raised along the way is logged and also becomes
 * ParsingError, so parse returns a value instead of throwing.
 */
package com.melvinia.beacon.internal.data.realtime

import app.json.JsonAdapterProvider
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
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import app.chat.ChatEndInfo.EndChatReason
import timber.log.Timber

internal class RealtimeEventParser(parser: JsonAdapterProvider) {

    /**
     * The wrapper adapter is shared by parseEventAdded, parseMessage and parseChatEnded, and each
     * reads different fields of its data object.
     */
    private val realTimeEventParser = parser.createAdapter(RealTimeEventApiWrapper::class.java)
    private val userApiParser = parser.createAdapter(UserApi::class.java)
    private val realTimeTypingEventParser = parser.createAdapter(RealTimeTypingEvent::class.java)

    fun parse(
        eventName: String,
        data: String
    ): RealtimeEventData {
        // Exceptions from both the event-name lookup and the adapters end up in the catch below
        // and are reported as ParsingError.
        return try {
            val eventType = EventType.fromEventName(eventName)
            when (eventType) {
                EventType.MESSAGE_ADDED,
                EventType.MESSAGE_UPDATED -> parseMessage(data, eventType)
                EventType.AGENT_JOINED -> parseAgentJoined(data)
                EventType.CHAT_ENDED,
                EventType.CHAT_ENDED_INACTIVE -> parseChatEnded(data, eventType)
                EventType.CUSTOMER_INACTIVE -> InactivityCustomer
                EventType.USER_TYPING -> parseTypingEvent(data, true)
                EventType.USER_STOPPED_TYPING -> parseTypingEvent(data, false)
                EventType.EVENT_ADDED -> parseEventAdded(data)
                else -> Unsupported
            }
        } catch (error: Exception) {
            Timber.w("Error parsing the JSON from realtime event ${error.message}")
            ParsingError
        }
    }

    private fun parseAgentJoined(data: String): RealtimeEventData {
        // A null decode result and a user without an id both give ParsingError, and only a user
        // with an id becomes AgentJoined.
        return userApiParser.fromJson(data)?.let { agentApi ->
            if (agentApi.id != null) {
                AgentJoined(agentApi)
            } else {
                ParsingError
            }
        } ?: ParsingError
    }

    private fun parseTypingEvent(
        data: String,
        isTyping: Boolean
    ): RealtimeEventData {
        // The typing state comes from the event type, not the payload, and isNote is passed
        // through as it is. A payload whose user is null yields null from let, and the elvis turns
        // that into ParsingError.
        return realTimeTypingEventParser.fromJson(data)?.let { typingUser ->
            if (typingUser.user != null) {
                if (isTyping) {
                    AgentTyping(typingUser.isNote)
                } else {
                    AgentTypingStopped(typingUser.isNote)
                }
            } else null
        } ?: ParsingError
    }

    private fun parseEventAdded(data: String): RealtimeEventData {
        // Starts as ParsingError and is replaced only when both action and chatId are present.
        // Unlike parseMessage, an empty chatId still passes this null check. Only
        // AGENT_DISCONNECTED maps to AgentLeft, and every other action is Unsupported.
        var eventData: RealtimeEventData = ParsingError
        realTimeEventParser.fromJson(data)
            ?.let { apiWrapper ->
                val action = apiWrapper.data?.action
                val chatId = apiWrapper.data?.chatId

                if (action != null && chatId != null) {
                    eventData = when (EventAction.fromActionName(action)) {
                        EventAction.AGENT_DISCONNECTED -> AgentLeft(chatId)
                        else -> Unsupported
                    }
                }
            }

        return eventData
    }

    private fun parseChatEnded(data: String, type: EventType): RealtimeEventData {
        val chatId = parseRealTimeEventForChatId(data)
        return if (chatId.isNullOrEmpty()) {
            ParsingError
        } else {
            // For example, CHAT_ENDED_INACTIVE with a chatId gives EndChat(chatId,
            // STALE_USER_ACTIVITY), and CHAT_ENDED gives AGENT_END_CHAT.
            val endReason = if (type == EventType.CHAT_ENDED_INACTIVE) {
                EndChatReason.STALE_USER_ACTIVITY
            } else {
                EndChatReason.AGENT_END_CHAT
            }

            EndChat(chatId, endReason)
        }
    }

    private fun parseMessage(
        data: String,
        type: EventType
    ): RealtimeEventData {
        // Both eventId and chatId must be non-empty, otherwise the initial ParsingError is
        // returned. The else branch is reached only if a type other than the two message types is
        // passed in.
        var eventData: RealtimeEventData = ParsingError
        realTimeEventParser.fromJson(data)
            ?.let { apiWrapper ->
                val eventId = apiWrapper.data?.eventId
                val chatId = apiWrapper.data?.chatId

                if (!eventId.isNullOrEmpty() && !chatId.isNullOrEmpty()) {
                    eventData = when (type) {
                        EventType.MESSAGE_ADDED -> AddMessage(chatId, eventId)
                        EventType.MESSAGE_UPDATED -> UpdateMessage(chatId, eventId)
                        else -> Unsupported
                    }
                }
            }
        return eventData
    }

    /**
     * Returns null when the decode fails or data or chatId is absent, and parseChatEnded treats
     * that the same as an empty string.
     */
    private fun parseRealTimeEventForChatId(data: String): String? {
        return realTimeEventParser.fromJson(data)
            ?.data?.chatId
    }
}
