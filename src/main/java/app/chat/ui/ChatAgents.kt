package app.chat.ui

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import java.io.Serializable

/** An agent as the avatar rows show it. */
data class AgentUi(val name: String, val initials: String, val avatarUrl: String?) : Serializable

/** The agents that a screen shows as avatars. */
data class ChatAgents(val agents: List<AgentUi>) : Serializable {
    /**
     * Agents with null or blank avatar URLs are left out here; all() keeps them.
     */
    fun withAvatars(): List<AgentUi> = agents.filter { !it.avatarUrl.isNullOrBlank() }

    fun all(): List<AgentUi> = agents
}

object AgentMapper {
    fun map(agents: List<BeaconAgent>): ChatAgents =
        ChatAgents(agents.map { AgentUi(it.name.orEmpty(), it.initials, it.image) })
}

fun from(agents: List<BeaconAgent>): ChatAgents = AgentMapper.map(agents)
