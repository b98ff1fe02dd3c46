/*
 * Shows a live chat and turns each user step into a ChatAction for a view model that holds the
 * injected ChatReducer. The view model answers in two ways: render gets the full ChatViewState,
 * and reactTo gets one-time ChatEffects such as upload progress, errors, the end confirmation and
 * downloads. The header and the rating view share one ChatMotionSceneDelegate. Their saved state,
 * like the view model's, goes into the activity bundle and is restored from it. Every onCreate
 * ends by asking the reducer to start either a new chat or the current one.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.LocalizedStrings
import app.ui.openDocumentPicker
import app.ui.openFile
import app.ui.scrollToLastItem
import chat.event.ChatAttachmentEvent
import chat.rating.view.ChatRatingView
import chat.view.ChatAdapter
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.common.widget.chat.ChatComposerBottomBar
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import com.melvinia.beacon.ui.R
import com.melvinia.common.lifecycle.EventObserver
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import org.koin.core.component.inject

/** The live chat: header, transcript and composer, then the rating once the chat has ended. */
internal class ChatActivity : BaseBeaconActivity(), MviView<ChatAction, ChatViewState, ChatEffect> {

    private val reducer: ChatReducer by inject()
    /** Kept across a configuration change, so one reducer handles each chat update once for the screen. */
    @Suppress("UNCHECKED_CAST")
    override val viewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MviViewModel(reducer) as T
        }).get(MviViewModel::class.java) as MviViewModel<ChatAction, ChatViewState, ChatEffect>
    }
    private val strings: LocalizedStrings by inject()
    private lateinit var header: ChatHeaderView
    private lateinit var rating: ChatRatingView
    private lateinit var composer: ChatComposerBottomBar
    /**
     * The email-required and attachments-allowed pair last given to the composer. It is null until
     * the first render, so that render always sets the composer up once.
     */
    private var composerMode: Pair<Boolean, Boolean>? = null
    /**
     * Set once the rating has been handed the agent, so later renders do not start it again;
     * onBackPressed also reads it.
     */
    private var ratingStarted = false
    /**
     * The callbacks read viewModel only when they are invoked, so building the adapter with the
     * activity does not build the lazy view model.
     */
    private val adapter = ChatAdapter(
        messageFailToDeliverCallback = { viewModel.interpret(ChatAction.Retry(it.id)) },
        onOpenAttachment = { viewModel.interpret(ChatAction.DownloadAttachment(it)) },
        attachmentUploadFailsListener = { viewModel.interpret(ChatAction.RetryAttachment(it.eventId)) },
        onImageTap = { url, _ -> openImage(url) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        findViewById<RecyclerView>(R.id.chatHistoryRecycler).let {
            // stackFromEnd keeps a short transcript down against the composer at the bottom
            // instead of at the top of the list.
            it.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
            it.adapter = adapter
        }
        composer = findViewById(R.id.chatComposer)
        // One delegate serves both the header and the rating, so both act on the same activity
        // layout.
        val sceneDelegate = ChatMotionSceneDelegate(this)
        header = ChatHeaderView.create(this, sceneDelegate).apply {
            onBackClickListener = { onBackPressed() }
            // The exit button ends the chat as a user step, with isUserAction set to true.
            onExitClickListener = { this@ChatActivity.viewModel.interpret(ChatAction.RequestEndChat(true)) }
        }
        rating = ChatRatingView.create(this, sceneDelegate)
        rating.getEvents().observe(this, EventObserver { viewModel.interpret(ChatAction.Finish) })
        // render and reactTo use header, rating and composer, so these lateinit fields are set
        // before the view is bound.
        bindLifecycleOwner(this)
        // Only on re-creation: the view model, header and rating take back what
        // onSaveInstanceState wrote into the same bundle.
        savedInstanceState?.let {
            viewModel.restoreViewState(it)
            header.restoreState(it)
            rating.restoreViewState(it)
        }
        // Sent on every creation, whether re-created or not. A missing extra counts as false, so
        // the current chat is loaded.
        viewModel.interpret(ChatAction.StartRequest(intent.getBooleanExtra(EXTRA_IS_NEW, false)))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Leaving while the rating shows skips it: the ended chat is cleared as the rating's close
        // does, so that the home screen is rebuilt next time.
        if (ratingStarted) viewModel.interpret(ChatAction.Finish)
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModel.saveViewState(outState)
        header.saveState(outState)
        rating.saveViewState(outState)
    }

    override fun render(state: ChatViewState) {
        // Called on every render, but showComposer returns at once unless the email or attachment
        // mode changed.
        showComposer(state.isMissingEmail, state.isConnected)
        // A restored state has no messages, since they are not parcelled. The list is therefore
        // left as it is until the transcript arrives, instead of being emptied.
        if (state.messages.isNotEmpty()) {
            adapter.submitEvents(state.messages)
            findViewById<RecyclerView>(R.id.chatHistoryRecycler).scrollToLastItem()
        }
        // The header follows the step: an agent leaving, or the chat ending. Otherwise it shows
        // the assigned agent when there is one and the available agents when there is not.
        when (state.step) {
            ChatStep.AGENT_LEFT -> header.onAgentLeft(state.availableAgents)
            ChatStep.ENDED -> header.endChat()
            else -> state.agent?.let { header.setAssignedAgent(it) } ?: header.updateAgents(state.availableAgents)
        }
        val agent = state.agent
        // The rating starts only once, and only when there is an agent to rate; without an agent
        // it waits for a later state that has one.
        if (state.isRatingVisible && agent != null && !ratingStarted) {
            ratingStarted = true
            header.endChat(false)
            rating.setAssignedAgent(agent)
        }
    }

    override fun reactTo(event: ChatEffect) {
        when (event) {
            ChatEffect.UploadStarted -> composer.showLoading(true)
            ChatEffect.UploadDone -> composer.showLoading(false)
            is ChatEffect.UploadFailed -> composer.showError(strings.attachmentUploadErrorMessage())
            ChatEffect.Sent -> composer.clearInput()
            ChatEffect.NoAgents -> composer.showError(strings.chatAvailabilityChangeMessage())
            // Ending needs a confirmation: EndChat is sent only from the positive button, and
            // cancelling leaves the chat as it is.
            ChatEffect.Closed -> AlertDialog.Builder(this)
                .setTitle(strings.endChatDialogHeader())
                .setPositiveButton(strings.endChat()) { _, _ -> viewModel.interpret(ChatAction.EndChat) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            ChatEffect.Closing -> rating.requestClose()
            is ChatEffect.DownloadSuccess -> openFile(Uri.fromFile(event.file))
            ChatEffect.DownloadFailed -> composer.showError(strings.chatDownloadErrorMessage())
            ChatEffect.AttachmentLimit -> composer.showError(strings.maxAttachmentsReachedErrorMessage())
            // The reducer allowed another attachment. A picked file comes back through
            // onActivityResult and is sent as an Upload.
            ChatEffect.AttachmentOk -> openDocumentPicker()
            // A new chat, as the ended chat's notification asks: the ended chat is cleared, which
            // closes this screen, and a chat screen for the next chat opens in its place.
            ChatEffect.StartChat -> {
                viewModel.interpret(ChatAction.Finish)
                startActivity(newIntent(this))
            }
        }
    }

    /** The composer asks for an email while one is missing, else for a message; files go only where the chat allows them. */
    private fun showComposer(emailRequired: Boolean, allowAttachments: Boolean) {
        // For example, after (false, true), a render with (false, true) changes nothing. A render
        // with (true, true) rebuilds the composer, so that send validates an email instead of
        // sending a message.
        if (composerMode == emailRequired to allowAttachments) return
        composerMode = emailRequired to allowAttachments
        composer.show(
            allowAttachments = allowAttachments,
            attachmentClick = { viewModel.interpret(ChatAction.CheckLimit) },
            emailRequired = emailRequired,
            isTyping = { viewModel.interpret(if (it) ChatAction.StartTyping else ChatAction.StopTyping) },
            sendClick = {
                val text = composer.messageInput.trim()
                viewModel.interpret(if (emailRequired) ChatAction.ValidateEmail(text) else ChatAction.SendMessage(text))
            },
            mediaSelected = { viewModel.interpret(ChatAction.Upload(it)) }
        )
    }

    /**
     * An image tap gives only a URL. The first attachment in the list with that URL is downloaded
     * like any other attachment, and a URL with no match does nothing.
     */
    private fun openImage(url: String) {
        adapter.currentList.filterIsInstance<ChatAttachmentEvent>().firstOrNull { it.url == url }
            ?.let { viewModel.interpret(ChatAction.DownloadAttachment(it)) }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a successful pick for this screen's request code with a file URI becomes an upload.
        // Cancelled picks and other requests are ignored.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && uri != null) {
            viewModel.interpret(ChatAction.Upload(uri))
        }
    }

    companion object {
        private const val EXTRA_IS_NEW = "is_new"
        /**
         * The request code that onActivityResult matches picked files against.
         */
        private const val PICK_FILE_REQUEST = 1009

        /** The chat screen; isNew opens it for a new chat instead of loading the current one. */
        @JvmStatic
        fun newIntent(context: Context, isNew: Boolean = false): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_IS_NEW, isNew)
    }
}
