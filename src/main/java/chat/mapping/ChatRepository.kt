/*
 * Reads and updates the chat's envelope and its users in the chat database. The envelope holds the
 * chat id and the customer and agent ids, and users are stored separately and looked up by those
 * ids. Anything that needs the chat id fails until saveEnvelope has run.
 */
package chat.mapping

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.common.utils.initials

/** The current chat and its people: the customer (this user) and the assigned agent. */
internal class ChatRepository(
    private val dao: ChatEventDao,
    private val mapper: ChatMapper,
    private val datastore: BeaconDatastore
) {
    /** The chat's customer once the chat exists, else this user as the datastore has it, without an id. */
    suspend fun getCurrentUserApi(): UserApi =
        dao.getEnvelope()?.let { dao.getUser(it.customerId) }?.let { mapper.toUserApi(it, false) }
            ?: UserApi(null, AuthorType.customer, datastore.name, datastore.name?.initials(), datastore.avatar)

    suspend fun getCurrentUser(): UserDB = mapper.toUserDB(getCurrentUserApi())

    /**
     * Throws ChatApiThrowable while no envelope is stored.
     */
    suspend fun getChatId(): String = dao.getEnvelope()?.id ?: throw ChatApiThrowable("No chat")

    suspend fun saveEnvelope(envelope: ChatEnvelopeApi) {
        // The customer is saved before the envelope, so the envelope's customer id resolves as
        // soon as the envelope exists.
        dao.saveUser(mapper.toUserDB(envelope.customer))
        dao.saveEnvelope(mapper.toEnvelopeDB(envelope))
    }

    suspend fun getAgent(): UserApi? =
        dao.getEnvelope()?.agentId?.let { dao.getUser(it) }?.let { mapper.toUserApi(it, false) }

    suspend fun setAgent(agent: UserApi?) {
        agent?.let { dao.saveUser(mapper.toUserDB(it)) }
        // A null agent clears agentId on the envelope. With no envelope stored, only the agent
        // user is saved.
        dao.getEnvelope()?.let { dao.saveEnvelope(it.copy(agentId = agent?.id)) }
    }
}
