/*
 * Defines the vocabulary of the chat's realtime channel. EventType maps each channel event name to
 * an entry, and EventAction maps the action of an event.added payload. RealtimeEventData is what a
 * parsed event becomes before RealtimeEventHandler dispatches on it. RealTimeEventApiWrapper and
 * RealTimeTypingEvent are the JSON payload shapes. Any name no entry matches falls back to
 * UNKNOWN.
 */
package com.melvinia.beacon.internal.data.realtime

import app.chat.ChatEndInfo
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** A realtime event of the chat, as RealtimeEventParser reads it. */
internal sealed class RealtimeEventData {
    data class AddMessage(val chatId: String, val eventId: String) : RealtimeEventData()
    data class UpdateMessage(val chatId: String, val eventId: String) : RealtimeEventData()
    data class AgentJoined(val agent: UserApi) : RealtimeEventData()
    data class AgentLeft(val chatId: String) : RealtimeEventData()
    /**
     * isNote marks typing that is a note; the handler shows no typing event for it.
     */
    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()
    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()
    data class EndChat(val chatId: String, val reason: ChatEndInfo.EndChatReason) : RealtimeEventData()
    object InactivityCustomer : RealtimeEventData()
    /**
     * The payload could not be read; the handler only logs it.
     */
    object ParsingError : RealtimeEventData()
    /**
     * A known event the handler has no case for; it is also only logged.
     */
    object Unsupported : RealtimeEventData()
}

/** The realtime events of a chat, by their names on the channel. */
enum class EventType(val eventName: String) {
    MESSAGE_ADDED("message.added"),
    MESSAGE_UPDATED("message.updated"),
    AGENT_JOINED("agent.joined"),
    CHAT_ENDED("chat.ended"),
    CHAT_ENDED_INACTIVE("chat.ended.inactive"),
    CUSTOMER_INACTIVE("customer.inactive"),
    USER_TYPING("user.typing"),
    USER_STOPPED_TYPING("user.stopped-typing"),
    EVENT_ADDED("event.added"),
    /**
     * The fallback for unmatched names. ChatEventSynchronizerService drops its empty name when it
     * builds the names to subscribe to.
     */
    UNKNOWN("");

    companion object {
        /**
         * A linear search over the entries, where the first exact, case-sensitive match wins.
         */
        fun fromEventName(eventName: String): EventType = values().firstOrNull { it.eventName == eventName } ?: UNKNOWN
    }
}

/** What an event.added payload reports. */
enum class EventAction(val actionName: String) {
    AGENT_DISCONNECTED("agent.disconnected"),
    UNKNOWN("");

    companion object {
        /**
         * Matched the same way as fromEventName: exact and case-sensitive, with UNKNOWN for any
         * other action.
         */
        fun fromActionName(actionName: String): EventAction = values().firstOrNull { it.actionName == actionName } ?: UNKNOWN
    }
}

/** The payload of message, chat and event.added events: {"data": {...}}. */
data class RealTimeEventApiWrapper(val data: Data?) {
    /**
     * Every field is nullable because a payload may leave any of them out.
     */
    data class Data(val action: String?, val chatId: String?, val eventId: String?)
}

/**
 * isNote defaults to false when the payload does not carry it.
 */
data class RealTimeTypingEvent(val user: UserApi?, val isNote: Boolean = false)
