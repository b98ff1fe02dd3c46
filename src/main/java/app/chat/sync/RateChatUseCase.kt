package app.chat.sync

import chat.mapping.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

/** Sends the user's rating of the chat, with the feedback, to the chat API. */
internal class RateChatUseCase(private val chatApi: ChatApiClient, private val chatRepository: ChatRepository) {
    /**
     * The rating is sent by its enum name, for example "POSITIVE"; feedback may be null.
     */
    suspend fun execute(rating: RatingValue, feedback: String?) = chatApi.rateChat(chatRepository.getChatId(), rating.name, feedback)

    enum class RatingValue { POSITIVE, NEUTRAL, NEGATIVE }
}
