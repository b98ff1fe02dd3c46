package app.attachment

import android.content.Context
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import java.io.File
import mock.ApiClient

/** Downloads a thread's attachment into the cache folder, which the library's file provider serves. */
class DownloadThreadAttachmentUseCase(private val context: Context, private val apiClient: ApiClient) {

    suspend fun download(threadId: String, attachment: BeaconAttachment): File {
        val body = apiClient.downloadAttachment(threadId, attachment.id)
        // The file is named after the attachment's filename, so a later download with the same
        // name overwrites it in the cache folder.
        return File(context.cacheDir, attachment.filename).apply {
            body.byteStream().use { input -> outputStream().use { input.copyTo(it) } }
        }
    }
}
