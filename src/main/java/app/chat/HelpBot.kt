package app.chat

/**
 * The help bot's lines in the chat. Each step sends the ChatEventSender message whose text fits
 * it: the generic error for a chat that was deleted, the valid-email request, and the
 * confirmation once the chat exists.
 */
internal class HelpBot(private val chatEventSender: ChatEventSender) {
    suspend fun onDeleted() = chatEventSender.sendAgentJoinedMessage()

    /**
     * A missing email and an invalid one both get the same email request message.
     */
    suspend fun onMissingEmail() = chatEventSender.sendEmailRequestMessage()

    suspend fun onRemote() = chatEventSender.sendWelcomeMessage()

    suspend fun onInvalidEmail() = chatEventSender.sendEmailRequestMessage()
}
