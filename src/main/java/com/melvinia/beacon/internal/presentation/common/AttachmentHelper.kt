package com.melvinia.beacon.internal.presentation.common

import android.net.Uri
import app.attachment.ResolveUrisToAttachmentUseCase
import app.conversation.model.Attachment

/** Keeps the attachments picked for the form, by name, until they are sent. */
class AttachmentHelper(private val resolveUris: ResolveUrisToAttachmentUseCase) {
    /**
     * Keyed by name in the order picked. Picking another file with a taken name replaces the
     * earlier one, which keeps its place. createAttachment throws unless the uri resolves to
     * exactly one attachment.
     */
    val attachments = linkedMapOf<String, Attachment>()

    /** The picked file as an attachment with its name, size and type, kept with the others. */
    fun createAttachment(uri: Uri): Attachment =
        resolveUris.resolve(listOf(uri.toString())).single().also { attachments[it.name] = it }

    /**
     * Clearing drops the attachments already picked.
     */
    fun clearAttachments() = attachments.clear()
}
