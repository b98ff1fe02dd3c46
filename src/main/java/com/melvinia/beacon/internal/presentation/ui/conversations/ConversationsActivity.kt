/*
 * Lists previous conversations through a StateStore around ConversationsReducer. onCreate wires
 * the email gate and the list and asks for the first messages, and render maps each state onto the
 * loading view, the gate, a message and the list. A submitted email goes to the reducer, and a
 * Blank or Invalid answer brings the gate back with an error. Paging runs through an
 * EndlessScrollListener: a Loaded state restarts the list and the listener, each Page adds to the
 * list, and the listener is disabled once no pages remain. Tapping a row opens that conversation.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import actions.ConversationAction
import actions.ConversationListAction
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.email.EmailSubmitResult
import app.state.StateStore
import app.state.ViewState
import app.ui.LocalizedStrings
import app.ui.setVisible
import app.widget.scroll.EndlessScrollListener
import app.widget.scroll.LoadMoreAdapter
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.ui.R
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * The previous conversations: behind an email gate when the user has no email, then listed page
 * by page.
 */
class ConversationsActivity : BaseBeaconActivity() {

    /**
     * Built on first use, which is the first dispatch or observe in onCreate.
     */
    private val store by lazy { StateStore(get<ConversationsReducer>()) }
    private val strings: LocalizedStrings by inject()
    private val adapter by lazy { ConversationsAdapter { startActivity(ConversationActivity.newIntent(this, it.id)) } }
    /**
     * Set in onCreate before the store is bound, since render calls it for Loaded and Page states.
     */
    private lateinit var scrollListener: EndlessScrollListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversations)
        findViewById<TextView>(R.id.conversationsEmailPrompt).text = strings.confirmEmailToViewConversations()
        val email = findViewById<EditText>(R.id.conversationsEmail).apply { hint = strings.emailLabel() }
        findViewById<TextView>(R.id.conversationsEmailSubmit).apply {
            text = "${strings.continueTo()} ${strings.previousMessages()}"
            // The email is sent as typed; checking it is left to the reducer.
            setOnClickListener { store.dispatch(ConversationAction.SetEmail(email.text.toString())) }
        }
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.conversationsList).let { list ->
            list.layoutManager = layoutManager
            list.adapter = adapter
            scrollListener = object : EndlessScrollListener(layoutManager) {
                // The listener counts the pages and asks the store for each one as the user nears
                // the end of the list.
                override fun loadMore(page: Int, totalItemsCount: Int, view: RecyclerView) =
                    store.dispatch(ConversationListAction.ShowPreviousMessages(page))
            }
            list.addOnScrollListener(scrollListener)
        }
        store.bindLifecycle(this)
        store.viewStates.observe(this) { render(it) }
        store.dispatch(ConversationAction.LoadInitialMessages)
    }

    private fun render(state: ViewState) {
        findViewById<View>(R.id.conversationsLoading).setVisible(state == ViewState.Loading)
        // The gate shows while there is no authorized email. It shows again after a blank or
        // invalid one, and the error line below explains why.
        findViewById<View>(R.id.conversationsEmailGate).setVisible(
            state == EmailSubmitResult.NotAuthorized || state == EmailSubmitResult.Blank || state == EmailSubmitResult.Invalid
        )
        findViewById<TextView>(R.id.conversationsEmailError).text =
            if (state == EmailSubmitResult.Blank || state == EmailSubmitResult.Invalid) strings.emailValidationLabel() else ""
        // Both an empty history and a failure show on the message line; other states hide it.
        val message = when (state) {
            is EmailSubmitResult.Empty -> strings.noPreviousMessagesError()
            is ViewState.Failure -> strings.requestErrorMessage(state.exception)
            else -> ""
        }
        findViewById<TextView>(R.id.conversationsMessage).apply { text = message }.setVisible(message.isNotEmpty())
        when (state) {
            is EmailSubmitResult.Loaded -> {
                // A full load starts over: the old rows and the paging state are cleared before
                // the first page is added.
                adapter.clear()
                adapter.appendItems(state.conversations)
                scrollListener.reset()
                // With more pages, the loading footer waits at the end; without them, the listener
                // stops asking.
                if (state.hasMorePages) adapter.showLoadingMore() else scrollListener.disable()
            }
            is EmailSubmitResult.Page -> {
                adapter.appendItems(state.conversations)
                if (state.hasMorePages) {
                    // Lets the listener ask for the next page once the user scrolls near the end
                    // again.
                    scrollListener.resetLoading()
                } else {
                    adapter.setFooterVisible(false)
                    scrollListener.disable()
                }
            }
            else -> Unit
        }
    }

    /** The conversations, each with its subject (or its date) and its last message; a row opens its conversation. */
    private class ConversationsAdapter(itemClick: (ConversationPreviewApi) -> Unit) :
        LoadMoreAdapter<ConversationPreviewApi>(itemClick) {
        override fun getDataViewType(): Int = R.layout.hs_beacon_item_conversation

        // No footer: the list ends with its last conversation.
        override fun getFooterViewType(): Int = 0

        override fun createFooterViewHolder(parent: ViewGroup) = FooterViewHolder(View(parent.context))

        override fun createItemViewHolder(parent: ViewGroup): ItemViewHolder<ConversationPreviewApi> =
            object : ItemViewHolder<ConversationPreviewApi>(
                LayoutInflater.from(parent.context).inflate(getDataViewType(), parent, false)
            ) {
                override fun bind(item: ConversationPreviewApi, itemClick: (ConversationPreviewApi) -> Unit) {
                    itemView.setOnClickListener { itemClick(item) }
                    // A blank subject counts as none, so the date of the first thread titles the
                    // row; with neither, the title is empty.
                    itemView.findViewById<TextView>(R.id.conversationSubject).text =
                        item.subject?.takeIf { it.isNotBlank() } ?: item.firstThread?.createdAt?.formatForConversationTitle()
                    itemView.findViewById<TextView>(R.id.conversationPreview).text = item.lastThread?.preview
                }
            }
    }

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, ConversationsActivity::class.java)
    }
}
