/*
 * Shows one conversation through a StateStore around ConversationReducer. onCreate dispatches the
 * load, render turns each ViewState into loading, error and thread rows, and onEvent handles
 * one-time events such as downloads and link results. The first load's threads replace the list
 * and later pages are appended, with page counting the pages asked for. The hasMoreThreads and
 * previewShown fields, set by render and onEvent, together decide whether the load-more button
 * shows. Rows come from an inner adapter, so thread binding dispatches to the store directly.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.beacon.state.Author
import app.beacon.state.BeaconThreadUi
import app.conversation.ui.ConversationAction
import app.conversation.ui.ConversationState
import app.state.StateStore
import app.state.ViewEvent
import app.state.ViewState
import app.ui.LocalizedStrings
import app.ui.renderHtml
import app.ui.setLinkClickHandler
import app.ui.setVisible
import com.melvinia.beacon.internal.presentation.common.BeaconFileProvider
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyActivity
import com.melvinia.beacon.ui.R
import java.io.File
import org.koin.core.component.inject

/**
 * A conversation: its subject and its threads, the newest at the bottom, with their authors,
 * links and attachments; older threads come on request. Opening it marks it read.
 */
class ConversationActivity : BaseBeaconActivity() {

    private val reducer: ConversationReducer by inject()
    private val strings: LocalizedStrings by inject()
    private val store by lazy { StateStore(reducer) }
    /**
     * Required: newIntent always sets it, and a missing extra throws the first time the id is
     * read.
     */
    private val conversationId by lazy { intent.getStringExtra(EXTRA_CONVERSATION_ID)!! }
    private val adapter = ThreadsAdapter()
    /**
     * Kept from the loaded conversation and handed over with each link tap, so the reducer can
     * match a link to an article.
     */
    private var linkedArticleIds = emptyMap<String, String>()
    private var hasMoreThreads = false
    /**
     * True while the reducer's threads preview is shown; it hides the load-more button.
     */
    private var previewShown = false
    /**
     * The last page asked for. The first load is page 1, so the first tap asks for page 2.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        findViewById<RecyclerView>(R.id.conversationThreads).let {
            // The threads come newest first; laid out from the bottom, the newest is the last.
            it.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
            it.adapter = adapter
        }
        findViewById<Button>(R.id.conversationLoadMore).apply { text = strings.showMore() }
            .setOnClickListener { store.dispatch(ConversationAction.LoadMoreThreads(conversationId, ++page)) }
        findViewById<Button>(R.id.conversationReply).apply { text = strings.addReply() }
            .setOnClickListener { startActivity(ReplyActivity.newIntent(this, conversationId)) }
        store.bindLifecycle(this)
        store.viewStates.observe(this) { render(it) }
        // getContentIfNotHandled hands each event over only once, so observing again after
        // re-creation does not replay a download or a toast.
        store.events.observe(this) { event -> event.getContentIfNotHandled()?.let(::onEvent) }
        store.dispatch(ConversationAction.LoadConversation(conversationId))
    }

    private fun render(state: ViewState) {
        // One indicator covers both the first load and loading more.
        findViewById<View>(R.id.conversationLoading).setVisible(state == ViewState.Loading || state == ViewState.LoadingMore)
        // An empty message hides the message view; any state other than the two failures clears
        // it.
        val error = when (state) {
            is ConversationState.ConversationFailed -> strings.requestErrorMessage(state.throwable)
            is ViewState.Failure -> strings.requestErrorMessage(state.exception)
            else -> ""
        }
        findViewById<TextView>(R.id.conversationMessage).apply { text = error }.setVisible(error.isNotEmpty())
        when (state) {
            is ConversationState.ConversationLoaded -> {
                val conversation = state.conversation
                findViewById<TextView>(R.id.conversationSubject).text = conversation.subject
                findViewById<Button>(R.id.conversationReply).text =
                    if (conversation.hasDraft) strings.continueEditing() else strings.addReply()
                linkedArticleIds = conversation.linkedArticleIds
                hasMoreThreads = conversation.hasMoreThreads
                adapter.items = conversation.threads
                (conversation.threads.firstOrNull() as? ThreadListItem.ThreadItem)
                    ?.let { store.dispatch(ConversationAction.MarkThreadAsRead(it.thread.id)) }
            }
            is ConversationState.ThreadsLoaded -> {
                hasMoreThreads = state.hasMore
                // Older threads go to the end of the list, which the reversed layout shows at the
                // top.
                adapter.items = adapter.items + state.threads
            }
        }
        // Runs after every state, even those that change neither flag.
        showLoadMore()
    }

    private fun onEvent(event: ViewEvent) {
        when (event) {
            is ConversationViewEvent.ThreadsPreviewShown -> previewShown = true
            is ConversationViewEvent.ThreadsPreviewHidden -> previewShown = false
            is ConversationViewEvent.DownloadingAttachment -> toast(strings.attachmentDownloadingMessage(event.filename))
            is ConversationViewEvent.AttachmentDownloaded -> open(event.file)
            is ConversationViewEvent.AttachmentDownloadFailed -> toast(strings.downloadingAttachmentError(event.filename))
            is ConversationViewEvent.OpenArticle -> startActivity(ArticleActivity.newIntent(this, event.articleId))
            is ConversationViewEvent.LinkUnresolved -> toast(strings.invalidLinkTappedError())
        }
        // The preview events change previewShown, so the button's visibility is checked again.
        showLoadMore()
    }

    /** Older threads load on request once the collapsed ones are shown, until the first thread. */
    private fun showLoadMore() =
        findViewById<View>(R.id.conversationLoadMore).setVisible(hasMoreThreads && !previewShown)

    /** The collapsed threads take the row's place and the first thread's, shown beyond them until then. */
    private fun expand(row: ThreadListItem.CollapsedThreads) {
        // Everything from the row on is replaced. With rows [A, B, collapsed(X, Y), Z], the index
        // is 2 and the rows become [A, B, X, Y].
        adapter.items = adapter.items.take(adapter.items.indexOf(row)) + row.threads
        store.dispatch(ConversationAction.HidePreview)
    }

    /** Shows the downloaded file in whatever app the system picks, through the library's file provider. */
    private fun open(file: File) {
        // FileProvider only accepts an authority declared for a provider in the manifest, so
        // packageName plus this suffix must match that declaration.
        val uri = FileProvider.getUriForFile(this, packageName + BeaconFileProvider.Authority.suffix(), file)
        // The read grant lets the chosen app open the content URI; the MIME type comes from the
        // provider for that URI.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, contentResolver.getType(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun bindThread(view: View, thread: BeaconThreadUi) {
        // A customer with no name is shown by initials; the visitor and the bot get fixed labels.
        view.findViewById<TextView>(R.id.threadAuthor).text = when (val author = thread.author) {
            is Author.Customer -> author.name ?: author.initials
            Author.Visitor -> strings.youLabel()
            Author.Bot -> strings.chatbotName()
        }
        view.findViewById<TextView>(R.id.threadBody).apply {
            text = thread.body
            renderHtml()
            // Reads linkedArticleIds at tap time, so a link uses the map of the latest loaded
            // conversation.
            setLinkClickHandler { store.dispatch(ConversationAction.HandleEmbeddedLink(it, linkedArticleIds)) }
        }
        view.findViewById<LinearLayout>(R.id.threadAttachments).let { list ->
            list.removeAllViews()
            thread.attachments.forEach { attachment ->
                list.addView(TextView(this).apply {
                    text = attachment.filename
                    setOnClickListener { store.dispatch(ConversationAction.DownloadAttachment(thread.id, attachment)) }
                })
            }
        }
    }

    /** The threads, and a row that shows the collapsed ones. */
    private inner class ThreadsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<ThreadListItem> = emptyList()
            set(value) {
                field = value
                // Every change rebinds the whole list; setting items is the only way the rows
                // change.
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        /**
         * Thread rows use their layout id as the view type. 0 marks the collapsed row, which
         * onCreateViewHolder builds as a plain TextView.
         */
        override fun getItemViewType(position: Int) =
            if (items[position] is ThreadListItem.ThreadItem) R.layout.hs_beacon_item_thread else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            if (viewType == 0) TextView(parent.context) else layoutInflater.inflate(viewType, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A collapsed row shows the show-more label and expands in place when tapped.
            when (val item = items[position]) {
                is ThreadListItem.ThreadItem -> bindThread(holder.itemView, item.thread)
                is ThreadListItem.CollapsedThreads -> (holder.itemView as TextView).apply { text = strings.showMore() }
                    .setOnClickListener { expand(item) }
            }
        }
    }

    companion object {
        private const val EXTRA_CONVERSATION_ID = "conversationId"

        /**
         * The only way shown here to pass the conversation id this screen requires.
         */
        fun newIntent(context: Context, conversationId: String): Intent =
            Intent(context, ConversationActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId)
    }
}
