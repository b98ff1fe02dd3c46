package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a link that leaves the library in whatever app the system picks for it.
 */
class ExternalLinkHandler(private val context: Context) {
    fun open(url: String) {
        // NEW_TASK lets a non-Activity context start the viewer. When no app takes the link,
        // startActivity throws ActivityNotFoundException.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
