package app.chat.sync

import app.chat.ChatEndInfo
import chat.mapping.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

/** The user ends the active chat, with or without an agent in it. */
internal class UserEndsChatUseCase(
    private val chatApi: ChatApiClient,
    private val chatRepository: ChatRepository,
    private val chatEndInfo: ChatEndInfo
) {
    suspend operator fun invoke() {
        // Ending an inactive chat does nothing and makes no API call.
        if (!chatEndInfo.isChatActive) return
        chatApi.endChat(chatRepository.getChatId())
        // If endChat throws, finishChat does not run; the reason depends on whether the chat had
        // started.
        chatEndInfo.finishChat(
            if (chatEndInfo.isStarted()) ChatEndInfo.EndChatReason.USER_END_CHAT else ChatEndInfo.EndChatReason.USER_END_CHAT_UNASSIGNED
        )
    }
}
