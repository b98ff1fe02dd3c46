package com.melvinia.beacon.internal.presentation.extensions

import android.widget.TextView
import app.ui.hide
import app.ui.show
import androidx.core.text.HtmlCompat

/**
 * Shows an article's preview as plain text (the API may send markup), or hides the view when
 * there is none.
 */
fun String.bindPreviewText(textView: TextView) {
    // Text of spaces only also hides the view.
    if (isBlank()) {
        textView.hide()
    } else {
        // toString drops the spans, and trim removes the line breaks that fromHtml leaves at the
        // ends.
        textView.text = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
        textView.show()
    }
}
