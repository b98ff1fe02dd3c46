/*
 * Stores the chat's state and end reason as enum names in SharedPreferences. When nothing is
 * stored, it falls back to IDLE and NOT_FINISHED.
 */
package chat.mapping

import android.content.SharedPreferences
import app.chat.ChatEndInfo.ChatState
import app.chat.ChatEndInfo.EndChatReason

/**
 * Keeps the life cycle of the current chat in preferences, so that it outlives the screens.
 */
internal class ChatDatastore(private val prefs: SharedPreferences) {
    var state: ChatState
        get() = ChatState.valueOf(prefs.getString(STATE_KEY, null) ?: ChatState.IDLE.name)
        set(value) = prefs.edit().putString(STATE_KEY, value.name).apply()

    var endChatReason: EndChatReason
        get() = EndChatReason.valueOf(prefs.getString(REASON_KEY, null) ?: EndChatReason.NOT_FINISHED.name)
        set(value) = prefs.edit().putString(REASON_KEY, value.name).apply()

    /**
     * Removes every key in these preferences, so both properties then read their defaults.
     */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val STATE_KEY = "chat_state"
        const val REASON_KEY = "chat_end_reason"
    }
}
