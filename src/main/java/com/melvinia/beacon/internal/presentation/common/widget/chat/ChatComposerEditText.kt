package com.melvinia.beacon.internal.presentation.common.widget.chat

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

/** The composer's input: while a media listener is set, the keyboard may insert pictures, which go to it. */
internal class ChatComposerEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    /**
     * This is read only when an input connection is created, so it must be set before the keyboard
     * connects.
     */
    var mediaListener: MediaSelectedListener? = null

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        // Without a listener, no content types are advertised.
        val listener = mediaListener ?: return connection
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*"))
        return InputConnectionCompat.createWrapper(connection, outAttrs) { content, flags, _ ->
            if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) content.requestPermission()
            listener.onMediaSelected(content.contentUri)
            // Returning true tells the keyboard the content was taken.
            true
        }
    }
}
