/*
 * Picks the ChatNotification subtype from the twi_action value, and a missing or unknown action
 * yields UnknownNotification. A known action with a missing required key makes fromData throw.
 */
package app.notifications

internal class NotificationParser {
    fun parse(
        data: Map<String, String>,
    ): ChatNotification {
        return when (data["twi_action"]) {
            "BEACON_CHAT_INACTIVITY" -> ChatNotification.ChatInactivityNotification.fromData(data)
            "BEACON_CHAT_ENDED" -> ChatNotification.ChatEndedNotification.fromData(data)
            "BEACON_CHAT_AGENT_REPLY" -> ChatNotification.ChatReplyNotification.fromData(data)
            else -> ChatNotification.UnknownNotification
        }
    }
}
