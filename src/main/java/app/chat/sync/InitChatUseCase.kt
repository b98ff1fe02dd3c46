/*
 * Decides the chat's starting agent state. An agent already held by the repository gives Assigned,
 * with the contact form's attachment setting. Otherwise the agent list gives Loaded, and any
 * exception on either path becomes Error instead of propagating.
 */
package app.chat.sync

import chat.event.ChatAuthor
import chat.mapping.ChatMapper
import chat.mapping.ChatRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.domain.model.BeaconAgent

/** The chat's assigned agent, else the agents available: the ones kept from before (fromCache), or the chat API's. */
internal class InitChatUseCase(
    private val datastore: BeaconDatastore,
    private val chatApi: ChatApiClient,
    private val chatRepository: ChatRepository,
    private val mapper: ChatMapper
) {
    suspend operator fun invoke(fromCache: Boolean): AgentUpdate = try {
        // With fromCache false, the API's list is also written to datastore.agents, so a later
        // call with fromCache true returns that same list without a request.
        chatRepository.getAgent()?.let { AgentUpdate.Assigned(mapper.toAuthorUiFromApi(it), datastore.contactFormOptions.allowAttachments) }
            ?: AgentUpdate.Loaded(if (fromCache) datastore.agents else chatApi.getAgents().items.also { datastore.agents = it })
    } catch (e: Exception) {
        AgentUpdate.Error(e)
    }

    sealed class AgentUpdate {
        data class Loaded(val agents: List<BeaconAgent>) : AgentUpdate()
        data class Assigned(val agent: ChatAuthor, val allowAttachments: Boolean) : AgentUpdate()
        data class Error(val error: Throwable) : AgentUpdate()
    }
}
