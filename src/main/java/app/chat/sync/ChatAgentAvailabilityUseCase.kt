package app.chat.sync

import app.conversation.ConversationRepository

/**
 * Whether an agent can take a chat now: the API lists the agents that are available.
 */
class ChatAgentAvailabilityUseCase(private val repository: ConversationRepository) {
    suspend operator fun invoke(): Boolean = isAvailable()

    /**
     * Each check fetches the agents anew, and ApiConversationRepository also stores them in the
     * datastore.
     */
    suspend fun isAvailable(): Boolean = repository.getAgents().isNotEmpty()
}
