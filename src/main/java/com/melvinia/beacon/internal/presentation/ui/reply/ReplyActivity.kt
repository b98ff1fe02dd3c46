/*
 * Runs the reply screen without a store: onCreate fills the text with the conversation's saved
 * draft, send() posts the reply in a coroutine, and render shows how it ended. The sent flag, set
 * only by a successful send, stops onPause from saving the text as a draft afterwards. Attachments
 * are kept in the injected AttachmentHelper, added from the document picker and read when sending.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.conversation.SendReplyUseCase
import app.draft.DraftStore
import app.state.ViewState
import app.ui.LocalizedStrings
import app.ui.hide
import app.ui.openDocumentPicker
import app.ui.show
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

/**
 * The reply to a conversation, with attachments. Leaving it unsent keeps the text as the
 * conversation's draft, which the next opening shows.
 */
class ReplyActivity : BaseBeaconActivity() {

    private val sendReply: SendReplyUseCase by inject()
    private val drafts: DraftStore by inject()
    private val attachmentHelper: AttachmentHelper by inject()
    private val strings: LocalizedStrings by inject()
    /**
     * Read on first use; the intent must carry the id, as newIntent sets it, since a missing extra
     * fails the !!.
     */
    private val conversationId by lazy { intent.getStringExtra(EXTRA_CONVERSATION_ID)!! }
    private val replyText by lazy { findViewById<EditText>(R.id.replyText) }
    /**
     * True only after a ReplyState.Sent; checked by onPause.
     */
    private var sent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_reply)
        title = strings.addReply()
        replyText.hint = strings.addYourMessageHere()
        // The draft saved for this conversation is shown when the screen opens.
        replyText.setText(drafts.getDraft(conversationId))
        findViewById<Button>(R.id.replyAttach).apply { text = strings.attachFileLabel() }
            .setOnClickListener { openDocumentPicker() }
        findViewById<Button>(R.id.replySend).apply { text = strings.addReply() }.setOnClickListener { send() }
        findViewById<TextView>(R.id.replySent).text = strings.replySent()
        renderAttachments()
    }

    override fun onPause() {
        super.onPause()
        // Unsent text is saved on every pause, an empty box included.
        if (!sent) drafts.saveDraft(conversationId, replyText.text.toString())
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == PICK_DOCUMENT && resultCode == RESULT_OK && uri != null) {
            attachmentHelper.createAttachment(uri)
            renderAttachments()
        }
    }

    private fun send() {
        val body = replyText.text.toString()
        // Body and attachments are read before the coroutine starts, at the moment of sending.
        val attachments = attachmentHelper.attachments.values.toList()
        findViewById<View>(R.id.replyLoading).show()
        // The reply is sent on Dispatchers.IO and its result rendered back on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            render(withContext(Dispatchers.IO) { sendReply.sendReply(conversationId, body, attachments) })
        }
    }

    private fun render(state: ViewState) {
        // The spinner hides for either result.
        findViewById<View>(R.id.replyLoading).hide()
        when (state) {
            is ReplyState.Sent -> {
                // Marks the reply as sent so that onPause no longer saves a draft.
                sent = true
                findViewById<View>(R.id.replyForm).hide()
                findViewById<View>(R.id.replySent).show()
            }
            is ReplyState.Error ->
                findViewById<TextView>(R.id.replyError).apply { text = strings.requestErrorMessage(state.throwable) }.show()
        }
    }

    private fun renderAttachments() = findViewById<LinearLayout>(R.id.replyAttachments).let { list ->
        list.removeAllViews()
        attachmentHelper.attachments.keys.forEach { list.addView(TextView(this).apply { text = it }) }
    }

    companion object {
        private const val EXTRA_CONVERSATION_ID = "conversationId"
        /**
         * Matches the request code that onActivityResult checks for a picked document.
         */
        private const val PICK_DOCUMENT = 1009

        fun newIntent(context: Context, conversationId: String): Intent =
            Intent(context, ReplyActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId)
    }
}
