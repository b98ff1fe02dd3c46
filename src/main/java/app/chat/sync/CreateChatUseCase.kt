package app.chat.sync

import app.chat.ChatEndInfo
import chat.mapping.ChatEventRepository
import chat.mapping.ChatRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

/**
 * Creates the chat for this user and stores its envelope; the first messages, kept back until
 * now, then wait to upload. A user without an email is asked for one first, unless endAfter says
 * that the email step has just ended.
 */
internal class CreateChatUseCase(
    private val datastore: BeaconDatastore,
    private val chatApi: ChatApiClient,
    private val chatRepository: ChatRepository,
    private val chatEventRepository: ChatEventRepository,
    private val chatEndInfo: ChatEndInfo
) {
    suspend operator fun invoke(endAfter: Boolean) {
        // When endAfter is set, the chat is created even if the user has no email.
        if (!endAfter && !datastore.userHasEmail()) {
            chatEndInfo.setMissingEmail()
            return
        }
        chatEndInfo.initialize()
        // If createChat throws, initialize has already run, but no envelope is saved and no held
        // messages are queued.
        chatRepository.saveEnvelope(chatApi.createChat(chatRepository.getCurrentUserApi()))
        chatEventRepository.queueSubjectEvents()
        chatEndInfo.createChat()
    }
}
