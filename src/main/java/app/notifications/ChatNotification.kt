/*
 * Models chat push-notification payloads as a closed set of types, each built from the string data
 * map by its own fromData factory. Required keys are read with getValue, so a missing one throws
 * NoSuchElementException, while optional reply fields use plain lookup and become null.
 * UnknownNotification stands for any payload the parser does not recognise. Each toString prints a
 * name prefixed with Beacon in place of the plain class name and includes the private action.
 */
package app.notifications

import com.melvinia.beacon.internal.domain.model.BeaconNotification

internal sealed class ChatNotification : BeaconNotification {
    data class ChatEndedNotification(
        private val action: String,
        val chatId: String,
        val body: String,
    ) : ChatNotification() {
        companion object {
            /**
             * The action is stored exactly as given, and fromData does not check that it matches
             * this type.
             */
            fun fromData(data: Map<String, String>): ChatEndedNotification {
                return ChatEndedNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue("chatId"),
                    body = data.getValue("twi_body"),
                )
            }
        }

        override fun toString(): String {
            return "BeaconChatEndedNotification(action=$action, chatId=$chatId, body=$body)"
        }
    }

    data class ChatInactivityNotification(
        private val action: String,
        val chatId: String,
        val body: String,
    ) : ChatNotification() {
        companion object {
            fun fromData(data: Map<String, String>): ChatInactivityNotification {
                return ChatInactivityNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue("chatId"),
                    body = data.getValue("twi_body"),
                )
            }
        }

        override fun toString(): String {
            return "BeaconChatInactivityNotification(action=$action, chatId=$chatId, body=$body)"
        }
    }

    /**
     * Unlike the other two types, this one also requires eventId and allows the title, agent name
     * and agent photo URL to be absent.
     */
    data class ChatReplyNotification(
        private val action: String,
        val chatId: String,
        val eventId: String,
        val title: String?,
        val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?,
    ) : ChatNotification() {
        companion object {
            fun fromData(data: Map<String, String>): ChatReplyNotification {
                return ChatReplyNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue("chatId"),
                    eventId = data.getValue("eventId"),
                    title = data["twi_title"],
                    body = data.getValue("twi_body"),
                    agentName = data["agentDisplayName"],
                    agentPhotoUrl = data["agentPhotoUrl"],
                )
            }
        }

        override fun toString(): String {
            return "BeaconChatReplyNotification(action=$action, chatId=$chatId, eventId=$eventId, title=$title, body=$body, agentName=$agentName, agentPhotoUrl=$agentPhotoUrl)"
        }
    }

    /**
     * Carries no data; the parser returns it for a missing or unrecognised action.
     */
    object UnknownNotification : ChatNotification()

    companion object
}
