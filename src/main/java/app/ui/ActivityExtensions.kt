/*
 * Activity helpers for checking orientation, reading intent extras, finishing with a result, and
 * handing files to other apps through a content URI or the system document picker.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.presentation.common.BeaconFileProvider
import java.io.File

internal fun Activity.isLandscape(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

internal fun Activity.getStringExtraOrEmpty(key: String): String {
    // A missing extra yields an empty string instead of null.
    return intent.getStringExtra(key).orEmpty()
}

internal fun Activity.finishWithResult(resultCode: Int) {
    setResult(resultCode)
    finish()
}

internal fun Activity.finishWithResultData(resultCode: Int, payload: Bundle) {
    setResult(resultCode, Intent().putExtras(payload))
    finish()
}

internal fun Activity.openFile(uri: Uri) {
    val file = File(uri.path)
    // The authority is the package name plus the provider's suffix, and it must match a provider
    // declared in the manifest or FileProvider throws.
    val contentUri = FileProvider.getUriForFile(
        this,
        applicationContext.packageName + BeaconFileProvider.Authority.suffix(),
        file
    )

    val extension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())
    val mime = MimeTypeMap.getSingleton()
    val type = mime.getMimeTypeFromExtension(extension)

    Intent(Intent.ACTION_VIEW).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        setDataAndType(contentUri, if (type.isNullOrEmpty()) "*/*" else type)

        startActivity(Intent.createChooser(this, "Select an application to open the file"))
    }
}

internal fun Activity.openDocumentPicker() {
    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
    }.also {
        // The picked document comes back to onActivityResult under this request code, so the
        // handler must check for the same number.
        startActivityForResult(it, 1009)
    }
}
