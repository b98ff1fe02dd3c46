/*
 * Turns picked content URIs into Attachment values, one for each URI and in the same order. It
 * queries each URI for its display name and size, and asks the resolver for its MIME type.
 */
package app.attachment

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import app.conversation.model.Attachment

/** Reads each file's name and size from its content provider, and its type. */
class ResolveUrisToAttachmentUseCase(private val contentResolver: ContentResolver) {

    fun resolve(uris: List<String>): List<Attachment> = uris.map { uri ->
        contentResolver.query(Uri.parse(uri), null, null, null, null)!!.use {
            // Only the first row is read. The name and size columns must exist, or
            // getColumnIndexOrThrow throws and the whole list fails.
            it.moveToFirst()
            Attachment(
                name = it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)),
                uri = uri,
                file = Attachment.FileInfo(
                    it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)),
                    contentResolver.getType(Uri.parse(uri))
                )
            )
        }
    }
}
