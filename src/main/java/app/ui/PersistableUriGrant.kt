/*
 * Asks the content resolver to keep read and write access to a document URI across device
 * restarts, and logs a warning instead of throwing when no persistable grant was offered.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

class PersistableUriGrant(private val context: Context) {
    fun takeUriPermission(document: Uri) {
        try {
            val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            context.contentResolver
                    .takePersistableUriPermission(document, takeFlags)
        } catch (e: SecurityException) {
            Timber.w(e, "We were not offered any persistable permissions")
        }
    }
}
