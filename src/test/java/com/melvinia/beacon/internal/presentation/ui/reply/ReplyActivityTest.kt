/*
 * Checks the reply screen's draft and send flow. The test loads an ApiClient that delegates to
 * MockBeaconApi and records each postReply call's conversation ID, body and attachment list. It
 * types a reply, destroys the screen, reopens it to find the draft, puts an attachment into the
 * shared AttachmentHelper and sends. It then expects the sent label, the recorded call, and that
 * both the attachments and the conversation's draft are cleared.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.conversation.model.Attachment
import app.draft.DraftStore
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.ui.R
import mock.ApiClient
import mock.MockBeaconApi
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReplyActivityTest : KoinComponent {
    /**
     * Each call builds a new activity for conversation "1234" and runs it through to resumed.
     */
    private fun open() = Robolectric.buildActivity(ReplyActivity::class.java,
        ReplyActivity.newIntent(RuntimeEnvironment.getApplication(), "1234")).setup()
    private fun Activity.reply() = findViewById<EditText>(R.id.replyText)

    @Test
    fun anUnsentReplyComesBackAsADraftAndSentWithItsFileClearsBoth() {
        val posted = mutableListOf<Any>()
        // Loaded before any open() so the screens built below get the recording client.
        loadKoinModules(module {
            single<ApiClient> {
                val mock = MockBeaconApi(get())
                object : ApiClient by mock {
                    override suspend fun postReply(conversationId: String, body: String, attachments: List<String>) =
                        mock.postReply(conversationId, body, attachments).also { posted.addAll(listOf(conversationId, body, attachments)) }
                }
            }
        })
        // Destroyed without sending, so the text can only come back through the draft store.
        open().apply { get().reply().setText("It still jams") }.pause().stop().destroy()
        // Put straight into the helper's map, keyed by file name, between the two openings, so the
        // reopened screen sends it without going through a picker.
        get<AttachmentHelper>().attachments["photo.png"] = Attachment("photo.png", "content://photos/1", Attachment.FileInfo(3))
        val screen = open().get()
        assertEquals("It still jams", screen.reply().text.toString())

        // The sent label is awaited before the recorded call is checked.
        screen.findViewById<View>(R.id.replySend).performClick()
        awaitUntil { screen.findViewById<View>(R.id.replySent).visibility == View.VISIBLE }
        assertEquals("Reply sent", screen.findViewById<TextView>(R.id.replySent).text)
        // The attachment goes out as the ID the mock returns for the upload, not as the file name.
        assertEquals(listOf("1234", "It still jams", listOf("MOCK_ATTACHMENT_ID")), posted)
        // Sending clears both the shared attachments and the draft kept for this conversation.
        assertTrue(get<AttachmentHelper>().attachments.isEmpty() && !get<DraftStore>().hasDraft("1234"))
    }
}
