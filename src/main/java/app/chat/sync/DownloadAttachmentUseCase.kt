/*
 * Streams a chat attachment from its URL into a cache file named after the attachment, and returns
 * that file or a failure. The attachment is marked Downloading in the event repository while this
 * runs, and its status is cleared afterwards.
 */
package app.chat.sync

import chat.event.ChatAttachmentEvent
import chat.mapping.ChatEventRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import java.io.File
import java.io.IOException
import retrofit2.HttpException

/** Downloads a chat attachment into a file of the app's cache, showing it as downloading meanwhile. */
internal class DownloadAttachmentUseCase(
    private val chatApi: ChatApiClient,
    private val chatEventRepository: ChatEventRepository,
    private val cacheDir: File
) {
    suspend operator fun invoke(attachment: ChatAttachmentEvent): DownloadResult {
        chatEventRepository.updateAttachmentStatus(attachment.id, ChatAttachmentStatus.Downloading)
        return try {
            val file = File(cacheDir, attachment.name)
            // outputStream() truncates, so an earlier file of the same name in the cache is
            // overwritten.
            chatApi.download(attachment.url).byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            DownloadResult.Success(file)
        } catch (e: IOException) {
            DownloadResult.Failure
        } catch (e: HttpException) {
            DownloadResult.Failure
        } finally {
            // Runs after success, after either caught failure and after any other exception, so
            // the Downloading status is always reset to null.
            chatEventRepository.updateAttachmentStatus(attachment.id, null)
        }
    }

    sealed class DownloadResult {
        data class Success(val file: File) : DownloadResult()
        object Failure : DownloadResult()
    }
}
