/*
 * Builds chat messages written by a fixed system user and stores them in the chat event repository
 * with status LOCAL_ONLY. Each public send method picks a LocalizedStrings text and passes it to
 * sendMessageEvent. That method creates the event with a new id and either replaces the typing
 * placeholder or inserts the event as a new one.
 */
package app.chat

import app.ui.LocalizedStrings
import chat.mapping.ChatEventRepository
import chat.mapping.ChatIdGenerator
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.common.utils.initials

/**
 * Adds local-only messages from the system user to the chat events,
 * replacing the typing event when one is present.
 */
internal class ChatEventSender(
    private val chatEventRepository: ChatEventRepository,
    private val stringResolver: LocalizedStrings,
    private val chatIdGenerator: ChatIdGenerator
) {
    /**
     * A new UserApi is built for each message, always with id 1 and type system; the display name
     * and its initials both come from chatbotName.
     */
    private fun createSystemUser(): UserApi {
        return UserApi(
            id = 1,
            type = AuthorType.system,
            displayName = stringResolver.chatbotName(),
            initials = stringResolver.chatbotName().initials(),
            photo = ""
        )
    }

    private suspend fun sendMessageEvent(message: String) {
        // The id comes from chatIdGenerator on every call, so two sends with the same text still
        // give separate events.
        val helpBotMessage = ChatEventApi(
            id = chatIdGenerator.generate(),
            type = ChatEventType.message,
            body = message,
            author = createSystemUser()
        )

        // When the typing placeholder is present, the message takes its place in one call instead
        // of being added beside it.
        if (hasTypingEvent()) {
            chatEventRepository.replaceEvent(
                event = helpBotMessage,
                status = ChatEventStatus.LOCAL_ONLY,
                replacedEventId = "HELP_BOT_IS_TYPING_EVENT_ID"
            )
        } else {
            chatEventRepository.insertEvent(
                event = helpBotMessage,
                status = ChatEventStatus.LOCAL_ONLY
            )
        }
    }

    private suspend fun hasTypingEvent(): Boolean {
        // This id must match replacedEventId in sendMessageEvent, or the placeholder is never
        // found and replaced.
        return chatEventRepository.hasEvent("HELP_BOT_IS_TYPING_EVENT_ID")
    }

    suspend fun sendWelcomeMessage() {
        sendMessageEvent(stringResolver.chatbotConfirmationMessage())
    }

    suspend fun sendCustomMessage(message: String) {
        // The given text is passed through chatbotAgentDisconnectedMessage instead of being sent
        // unchanged.
        sendMessageEvent(stringResolver.chatbotAgentDisconnectedMessage(message))
    }

    suspend fun sendAgentJoinedMessage() {
        sendMessageEvent(stringResolver.chatbotGenericErrorMessage())
    }

    suspend fun sendAgentLeftMessage() {
        sendMessageEvent(stringResolver.chatbotGreeting())
    }

    /**
     * sendNoAgentsMessage and sendTimeoutMessage both post chatbotInactivityPromptMessage.
     */
    suspend fun sendNoAgentsMessage() {
        sendMessageEvent(stringResolver.chatbotInactivityPromptMessage())
    }

    suspend fun sendEmailRequestMessage() {
        sendMessageEvent(stringResolver.emailValidationLabel())
    }

    suspend fun sendTimeoutMessage() {
        sendMessageEvent(stringResolver.chatbotInactivityPromptMessage())
    }
}
