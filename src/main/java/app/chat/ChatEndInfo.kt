/*
 * Keeps the chat's lifecycle state in ChatDatastore and pushes each transition to observers as a
 * ChatViewState through one LiveData. Every setter writes the datastore first and then posts the
 * matching view state, so isStarted, isEnded and isChatActive read the stored state rather than
 * the LiveData. Only FINISHED keeps extra stored detail, the end reason; the agent given to
 * startWithAgent exists only in the posted Started value, so a new process restores no Started
 * state.
 */
package app.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import chat.mapping.ChatDatastore
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * Stores the chat state in the datastore and publishes each change as a [ChatViewState].
 */
internal class ChatEndInfo(
    private val chatDatastore: ChatDatastore
) {

    /**
     * NOT_FINISHED is the reason initialize stores while a chat has not ended; the other values
     * are stored by finishChat.
     */
    enum class EndChatReason {
        USER_END_CHAT,
        USER_END_CHAT_UNASSIGNED,
        AGENT_END_CHAT,
        STALE_UNASSIGNED,
        STALE_USER_ACTIVITY,
        NOT_FINISHED,
        NO_AGENTS_AVAILABLE
    }

    sealed class ChatViewState {
        object InitialState : ChatViewState()
        object MissingEmailState : ChatViewState()
        object CreatedState : ChatViewState()
        object AwaitingAgentState : ChatViewState()
        data class Started(val agent: UserApi) : ChatViewState()
        data class Finished(val reason: EndChatReason) : ChatViewState()
        object IdleState : ChatViewState()
    }

    /**
     * postValue may be called from any thread. When several posts arrive before the main thread
     * runs, observers receive only the last one. A chat stored as ended starts as Finished, so a
     * new process hands it to the chat screen as well.
     */
    private val stateLiveData: MutableLiveData<ChatViewState> =
        if (isEnded()) MutableLiveData(ChatViewState.Finished(chatDatastore.endChatReason)) else MutableLiveData()

    /**
     * True only for CREATED, STARTED and AWAITING_AGENT; IDLE, INITIAL, MISSING_EMAIL and FINISHED
     * all give false.
     */
    val isChatActive: Boolean
        get() = activeStates.contains(chatDatastore.state)

    fun initialize() {
        chatDatastore.state = ChatState.INITIAL
        // Resetting the reason here keeps an earlier chat's reason from being stored with the new
        // chat.
        chatDatastore.endChatReason = EndChatReason.NOT_FINISHED
        stateLiveData.postValue(ChatViewState.InitialState)
    }

    fun setMissingEmail() {
        chatDatastore.state = ChatState.MISSING_EMAIL
        stateLiveData.postValue(ChatViewState.MissingEmailState)
    }

    fun setIdle() {
        chatDatastore.state = ChatState.IDLE
        stateLiveData.postValue(ChatViewState.IdleState)
    }

    fun createChat() {
        chatDatastore.state = ChatState.CREATED
        stateLiveData.postValue(ChatViewState.CreatedState)
    }

    fun startWithAgent(agent: UserApi) {
        chatDatastore.state = ChatState.STARTED
        stateLiveData.postValue(ChatViewState.Started(agent))
    }

    fun setAwaitingAgent() {
        chatDatastore.state = ChatState.AWAITING_AGENT
        stateLiveData.postValue(ChatViewState.AwaitingAgentState)
    }

    fun finishChat(reason: EndChatReason) {
        chatDatastore.state = ChatState.FINISHED
        // The reason is stored next to the state so the stateLiveData initializer can rebuild
        // Finished(reason) after a restart.
        chatDatastore.endChatReason = reason
        stateLiveData.postValue(ChatViewState.Finished(reason))
    }

    fun isStarted() = chatDatastore.state == ChatState.STARTED

    fun isEnded() = chatDatastore.state == ChatState.FINISHED

    /**
     * Exposed as LiveData so callers can observe but not post; each transition must go through the
     * setters above.
     */
    fun getStateLiveData(): LiveData<ChatViewState> = stateLiveData

    enum class ChatState {
        IDLE,
        INITIAL,
        MISSING_EMAIL,
        CREATED,
        AWAITING_AGENT,
        STARTED,
        FINISHED
    }

    private companion object ChatStateCompanion {
        private val activeStates = arrayOf(
            ChatState.CREATED,
            ChatState.STARTED,
            ChatState.AWAITING_AGENT
        )
    }
}
