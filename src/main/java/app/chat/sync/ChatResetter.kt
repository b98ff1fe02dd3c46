package app.chat.sync

import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import chat.mapping.ChatDatastore

internal class ChatResetter(
    private val chatDatastore: ChatDatastore,
    private val chatDatabase: ChatDatabase,
    private val attachmentHelper: AttachmentHelper,
) {

    suspend fun resetChat() {
        // Database, datastore and attachment helper are cleared one after another; if a step
        // throws, the later ones are skipped.
        chatDatabase.reset()
        chatDatastore.clear()
        attachmentHelper.clearAttachments()
    }
}
