/*
 * Turns a picked file (its Uri plus AttachmentInfo) into a new chat message and stores that
 * message locally with status TO_UPLOAD. uploadAttachment runs the steps in a fixed order: it
 * wraps the info into a ChatAttachmentApi, builds a message event authored by the current user
 * that carries only that attachment, then saves it. A failure while saving goes to the error
 * handler and does not reach the caller.
 */
package app.chat.sync

import android.net.Uri
import attachment.AttachmentInfo
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import chat.mapping.ChatEventRepository
import chat.mapping.ChatIdGenerator
import chat.mapping.ChatRepository

internal class ChatAttachmentUploader(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler,
) {

    suspend fun uploadAttachment(uri: Uri, info: AttachmentInfo) {
        val attachment = info.toAttachmentApi(uri)

        val message = buildMessage(attachment)
        saveForUpload(message)
    }

    /**
     * Each call draws a fresh id from the generator. The third argument is left as an empty
     * string, the thumbnail is a default ThumbnailUrl, and the local uri goes last.
     */
    private fun AttachmentInfo.toAttachmentApi(uri: Uri) =
        ChatAttachmentApi(
            chatIdGenerator.generate(),
            name,
            "",
            size,
            type,
            ThumbnailUrl(),
            uri,
        )

    /**
     * The message takes a second id, separate from the attachment's, so one upload calls generate
     * twice. The body is empty because the attachment is the whole content.
     */
    private suspend fun buildMessage(attachment: ChatAttachmentApi): ChatEventApi {
        return ChatEventApi(
            id = chatIdGenerator.generate(),
            type = ChatEventType.message,
            body = "",
            author = chatRepository.getCurrentUserApi(),
            attachments = listOf(attachment),
        )
    }

    private suspend fun saveForUpload(message: ChatEventApi) {
        try {
            chatEventRepository.updateStatus(
                event = message,
                status = ChatEventStatus.TO_UPLOAD
            )
        } catch (throwable: Throwable) {
            // Only updateStatus is guarded. Any Throwable it raises is handed to
            // handleChatMissingOrIgnore.
            chatErrorHandler.handleChatMissingOrIgnore(throwable)
        }
    }
}
