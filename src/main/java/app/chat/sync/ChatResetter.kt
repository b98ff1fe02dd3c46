package app.chat.sync

import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import app.chat.ChatEndInfo
import chat.mapping.ChatDatastore

internal class ChatResetter(
    private val chatDatastore: ChatDatastore,
    private val chatDatabase: ChatDatabase,
    private val attachmentHelper: AttachmentHelper,
    private val chatEndInfo: ChatEndInfo,
) {

    suspend fun resetChat() {
        // Database, chat state, datastore and attachment helper are cleared one after another; if
        // a step throws, the later ones are skipped. The state's observers are told that the chat
        // starts over, so that a screen opened next is not handed the ended chat's state.
        chatDatabase.reset()
        chatEndInfo.initialize()
        chatDatastore.clear()
        attachmentHelper.clearAttachments()
    }
}
