/*
 * Runs the help home screen: onCreate builds the views once, then everything the screen shows
 * comes from a StateStore built on the injected HomeReducer, as ViewStates for render and one-shot
 * HomeEvents for onEvent. Tab picks, the search box, paging of results, the error view and the
 * results of the article, chat and message screens each become a dispatched action, and the
 * reducer answers with new states or events. render decides whether the tabs show and which page
 * is visible, renderArticles fills the shared list, and renderSearch steers the paging listener.
 * The tabs and scroll listener are set in onCreate before the store is bound, because render reads
 * both.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.beacon.state.SearchState
import app.home.HomeAction
import app.home.HomeViewState
import app.state.StateStore
import app.state.ViewEvent
import app.state.ViewState
import app.ui.BeaconColors
import app.ui.LocalizedStrings
import app.ui.addAfterTextChangedListener
import app.ui.applyButtonColors
import app.ui.applyTabColors
import app.ui.getStringExtraOrEmpty
import app.ui.hide
import app.ui.setOnImeAction
import app.ui.setVisible
import app.ui.show
import app.widget.scroll.EndlessScrollListener
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject
import presentation.articles.ActivityTransitions
import presentation.articles.ArticleAdapter

/**
 * The library's home: the answers (suggested articles and search) and the ways to ask, as tabs
 * when the config allows both.
 */
class HomeActivity : BaseBeaconActivity() {

    private val reducer: HomeReducer by inject()
    private val strings: LocalizedStrings by inject()
    private val colors: BeaconColors by inject()
    /**
     * Built from the injected reducer on first use; every action, state and event of this screen
     * goes through this one store.
     */
    private val store by lazy { StateStore(reducer) }
    /**
     * The first callback handles a tapped article; the second opens the contact form, the same
     * path the message button takes.
     */
    private val adapter by lazy { ArticleAdapter(::openArticle) { openMessageForm() } }
    /**
     * Assigned in onCreate; renderArticles and renderSearch switch its paging off, reset it or let
     * it load the next page.
     */
    private lateinit var scrollListener: EndlessScrollListener
    private lateinit var tabs: TabLayout
    /**
     * The term of the latest HomeEvent.Search; every later page that scrolling asks for reuses it,
     * so pages 2, 3 and so on stay with the search that loaded page 1.
     */
    private var searchTerm = ""
    /**
     * The last list passed to renderArticles, kept so that a state carrying an equal list does not
     * clear and rebuild the adapter.
     */
    private var shownArticles: HomeViewState.ArticleList? = null
    /**
     * Set only when this instance opens the form; a new instance starts false, so onActivityResult
     * then dispatches no Refresh for the sent message.
     */
    private var messageFormOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)
        tabs = findViewById(R.id.homeTabs)
        tabs.addTab(tabs.newTab().setText(strings.answers()))
        tabs.addTab(tabs.newTab().setText(strings.askLabel()))
        tabs.applyTabColors(colors)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A tab's position is read as a HomeTab ordinal: position 0 is ANSWER and 1 is
                // ASK, the order in which the two tabs were added above; selectTab maps the other
                // way.
                val homeTab = HomeTab.values()[tab.position]
                // Pages are switched here only while the tabs show; when they are hidden, render's
                // showPages alone decides the page. The reducer is told of the pick either way.
                if (tabs.visibility == View.VISIBLE) showPages(true, homeTab)
                store.dispatch(HomeAction.SelectTab(homeTab))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.homeArticles).let { list ->
            list.layoutManager = layoutManager
            list.adapter = adapter
            // The listener asks for page 2 and beyond as the list nears its end; page 1 of a
            // search is requested by onEvent.
            scrollListener = object : EndlessScrollListener(layoutManager) {
                override fun loadMore(page: Int, totalItemsCount: Int, view: RecyclerView) =
                    store.dispatch(HomeAction.LoadSearchPage(searchTerm, page))
            }
            list.addOnScrollListener(scrollListener)
        }
        findViewById<EditText>(R.id.homeSearch).apply {
            hint = strings.searchLabel()
            // Not restored after a configuration change: the restored text would reach the text
            // listener before the new reducer has loaded home.
            isSaveEnabled = false
            // The search key sends the trimmed text; a box holding only spaces sends nothing.
            setOnImeAction(EditorInfo.IME_ACTION_SEARCH) {
                text.toString().trim().let { if (it.isNotEmpty()) store.dispatch(HomeAction.Search(it)) }
            }
            // Emptying the box, or leaving only spaces, asks the reducer for home content again
            // instead of search results.
            addAfterTextChangedListener { if (it.isBlank()) store.dispatch(HomeAction.HomeReady) }
        }
        findViewById<TextView>(R.id.homeAskTitle).text = strings.getInTouchHeading()
        findViewById<Button>(R.id.homeChatButton).apply {
            text = strings.chatButtonLabel()
            setOnClickListener { startActivity(ChatActivity.newIntent(this@HomeActivity)) }
        }
        findViewById<Button>(R.id.homeMessageButton).apply {
            text = strings.messageButtonLabel()
            setOnClickListener { openMessageForm() }
        }
        findViewById<Button>(R.id.homePreviousMessages).apply {
            text = strings.previousMessages()
            setOnClickListener { startActivity(ConversationsActivity.newIntent(this@HomeActivity)) }
        }
        findViewById<Button>(R.id.homeChatButton).applyButtonColors(colors)
        findViewById<Button>(R.id.homeMessageButton).applyButtonColors(colors)
        findViewById<AgentsView>(R.id.homeAgents).setConfig(AgentsView.Config.AdaptiveMode.HEADER)
        // Tapping the error message retries with the same InitHome action as the first load.
        findViewById<View>(R.id.homeError).setOnClickListener { loadHome() }

        // Bound and observed before loadHome, so the states from the first load reach render.
        store.bindLifecycle(this)
        store.viewStates.observe(this) { render(it) }
        // An event that was already handled gives null and is skipped.
        store.events.observe(this) { event -> event.getContentIfNotHandled()?.let(::onEvent) }
        loadHome()
    }

    @Suppress("DEPRECATION")
    private fun openMessageForm() {
        // Marks that this instance opened the form, which onActivityResult checks before
        // refreshing.
        messageFormOpen = true
        startActivityForResult(SendMessageActivity.newIntent(this), MESSAGE_REQUEST)
    }

    /**
     * The signature extra is read as an empty string when the intent has none.
     */
    private fun loadHome() =
        store.dispatch(HomeAction.InitHome(getStringExtraOrEmpty(EXTRA_SIGNATURE), false))

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful article result that carries a "tab" extra switches tabs, and the extra
        // must be a HomeTab name, e.g. "ASK" selects the ask tab.
        val tab = data?.getStringExtra("tab")
        if (requestCode == ARTICLE_REQUEST && resultCode == RESULT_OK && tab != null) {
            store.dispatch(HomeAction.ShowTab(HomeTab.valueOf(tab)))
        }
        // Any return from the chat screen, whatever its result code, reloads home.
        if (requestCode == CHAT_REQUEST) loadHome()
        // A message sent from the form that this home opened: "Previous messages" now has one. A
        // home made anew meanwhile loads them itself.
        if (requestCode == MESSAGE_REQUEST && resultCode == RESULT_OK && messageFormOpen) store.dispatch(HomeAction.Refresh)
    }

    @Suppress("DEPRECATION")
    private fun onEvent(event: ViewEvent) {
        when (event) {
            is HomeEvent.Search -> {
                // The term is kept for the scroll listener before page 1 is requested.
                searchTerm = event.term
                store.dispatch(HomeAction.LoadSearchPage(event.term, 1))
            }
            is HomeEvent.ShowTab -> selectTab(event.tab)
            // The chat ended while its screen was closed: the chat screen shows its end, then home loads.
            is HomeEvent.Ready -> startActivityForResult(ChatActivity.newIntent(this), CHAT_REQUEST)
        }
    }

    private fun render(state: ViewState) {
        // The spinner shows only for ViewState.Loading, and the error is hidden on every render;
        // showError shows it again when a state needs it.
        findViewById<View>(R.id.homeLoading).setVisible(state == ViewState.Loading)
        findViewById<View>(R.id.homeError).hide()
        when (state) {
            is HomeViewState.HomeContent -> {
                // Full home content: tabs shown and the current tab's page visible before its
                // parts are filled, then the tab bar is brought in line with the state.
                showPages(true, state.currentTab)
                renderAgents(state.agents)
                renderArticles(state.articleList)
                selectTab(state.currentTab)
            }
            is HomeViewState.ChatAgents -> showPages(false, HomeTab.ASK).also { renderAgents(state) }
            is HomeViewState.Hidden -> showPages(false, HomeTab.ASK).also { renderAgents(null) }
            is HomeViewState.ArticleList -> showPages(false, HomeTab.ANSWER).also { renderArticles(state) }
            is HomeViewState.ChatUnavailable -> showError(strings.configError())
            is ViewState.Failure -> showError(strings.requestErrorMessage(state.exception))
            else -> showPages(false, null)
        }
    }

    private fun showError(message: String) {
        // Hides the tabs and both pages, so only the error message is left.
        showPages(false, null)
        findViewById<TextView>(R.id.homeError).apply { text = message }.show()
    }

    /**
     * A null tab hides both pages; withTabs only controls the tab bar.
     */
    private fun showPages(withTabs: Boolean, tab: HomeTab?) {
        tabs.setVisible(withTabs)
        findViewById<View>(R.id.homeAnswers).setVisible(tab == HomeTab.ANSWER)
        findViewById<View>(R.id.homeAsk).setVisible(tab == HomeTab.ASK)
    }

    private fun selectTab(tab: HomeTab) {
        // An already selected tab is not selected again, so the listener does not dispatch a
        // second SelectTab; an ordinal with no tab does nothing.
        tabs.getTabAt(tab.ordinal)?.takeIf { !it.isSelected }?.select()
    }

    private fun renderAgents(state: HomeViewState.ChatAgents?) {
        // A null state, as for Hidden, hides the chat button and previous messages, since null ==
        // true is false.
        findViewById<View>(R.id.homeChatButton).setVisible(state?.chatAgentsAvailable == true)
        findViewById<View>(R.id.homePreviousMessages).setVisible(state?.showPreviousMessages == true)
        val agentsView = findViewById<AgentsView>(R.id.homeAgents)
        // A null state hides the agents view.
        if (state == null) agentsView.hide() else agentsView.renderAgents(state.agents)
    }

    private fun renderArticles(articles: HomeViewState.ArticleList) {
        // A state that only refreshes the agents carries the same list: the shown pages stay.
        if (articles == shownArticles) return
        shownArticles = articles
        val message = findViewById<TextView>(R.id.homeSearchMessage)
        when (articles) {
            is HomeViewState.ArticleList.Suggestions -> {
                message.apply { text = strings.articles() }.show()
                adapter.clear()
                adapter.appendItems(articles.suggestions)
                scrollListener.disable()
            }
            is HomeViewState.ArticleList.Search -> {
                message.hide()
                renderSearch(articles.searchState)
            }
        }
    }

    private fun renderSearch(state: SearchState) {
        val message = findViewById<TextView>(R.id.homeSearchMessage)
        when (state) {
            is SearchState.Loading -> {
                adapter.clear()
                findViewById<View>(R.id.homeLoading).show()
            }
            is SearchState.Initial -> {
                adapter.clear()
                adapter.appendItems(state.items)
                // Reset so that paging counts again from this first page.
                scrollListener.reset()
                // With more results, a loading row ends the list and paging stays on; otherwise
                // the footer ends it and paging stops.
                if (state.hasMore) {
                    adapter.showLoadingMore()
                } else {
                    adapter.showFooter()
                    scrollListener.disable()
                }
            }
            is SearchState.More -> {
                // A further page is appended; resetLoading lets the listener ask for the next one,
                // and the last page ends paging with the footer.
                adapter.appendItems(state.items)
                if (state.hasMore) scrollListener.resetLoading() else endOfResults(true)
            }
            is SearchState.Hidden -> endOfResults(false)
            is SearchState.Dismissed -> {
                // A dismissed search leaves an empty list with only the footer.
                adapter.clear()
                adapter.showFooter()
            }
            is SearchState.Error -> {
                // A failed search empties the list and shows its error in the search message view.
                adapter.clear()
                message.apply { text = strings.docsSearchErrorText() }.show()
            }
            else -> Unit
        }
    }

    /**
     * Stops paging and sets the footer, shown after the last page of a search and hidden for a
     * hidden search.
     */
    private fun endOfResults(showFooter: Boolean) {
        adapter.setFooterVisible(showFooter)
        scrollListener.disable()
    }

    /**
     * A doc opens the article screen, whose result can switch tabs; a link goes to the reducer as
     * OpenLink.
     */
    private fun openArticle(article: ArticleUI) {
        when (article) {
            is ArticleDocUI -> {
                @Suppress("DEPRECATION")
                startActivityForResult(ArticleActivity.newIntent(this, article.id), ARTICLE_REQUEST)
                ActivityTransitions.openTransition(this)
            }
            is ArticleLinkUI -> store.dispatch(HomeAction.OpenLink(article.url))
        }
    }

    companion object {
        private const val EXTRA_SIGNATURE = "signature"
        /**
         * The request codes tell apart the results that onActivityResult handles.
         */
        private const val ARTICLE_REQUEST = 1
        private const val CHAT_REQUEST = 2
        private const val MESSAGE_REQUEST = 3

        /** The intent that opens the home screen; the signature identifies the user when set. */
        @JvmStatic
        fun newIntent(context: Context, signature: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_SIGNATURE, signature)
    }
}
