/*
 * A stack-of-articles reader driven by a StateStore over an ArticleReducer. The screen dispatches
 * ArticleAction values, and the reducer turns them into states. Each ArticleState's events list is
 * rendered as cards in a RecyclerView. One-time navigation comes through the store's events:
 * close, return a home tab, or warn about an unsupported link. The first article's id must arrive
 * in the intent, so newIntent is the way to start it.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.KoinScope
import app.state.StateStore
import app.state.ViewEvent
import app.ui.LocalizedStrings
import beacon.article.adapter.ArticleDetailAdapter
import com.melvinia.beacon.ui.R
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * The article reader: a stack of articles, the one opened first at the bottom. Opening a tab of the
 * home screen finishes it with the tab's name in the extra "tab".
 */
class ArticleActivity : AppCompatActivity(), KoinScope {

    /**
     * get() resolves the reducer from Koin while the field is initialised, before onCreate.
     */
    private val store = StateStore(get<ArticleReducer>())
    private val strings: LocalizedStrings by inject()
    private val adapter = ArticleDetailAdapter(object : ArticleDetailItemView.ArticleDetailItemClicks {
        // docsOnly is read from the latest state each time it is asked. It is true until an
        // ArticleState has arrived.
        override val docsOnly get() = (store.viewStates.value as? ArticleState)?.messagingDisabled ?: true
        override fun dispatch(action: ArticleAction) = store.dispatch(action)
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        val stack = findViewById<RecyclerView>(R.id.articleStack)
        stack.layoutManager = LinearLayoutManager(this)
        // Without change animations a card is rebound in place, so its rating bar keeps running.
        stack.itemAnimator = null
        stack.adapter = adapter
        store.bindLifecycle(this)
        // Once each new list is applied, the view scrolls to its last card, the most recently
        // opened article.
        store.viewStates.observe(this) { state ->
            (state as? ArticleState)?.let { adapter.submitList(it.events) { stack.scrollToPosition(it.events.lastIndex) } }
        }
        // Content that getContentIfNotHandled returns as null is skipped, so no navigation runs
        // for it.
        store.events.observe(this) { it.getContentIfNotHandled()?.let(::navigate) }
        // The article id extra is asserted non-null, so the screen throws if started without it.
        store.dispatch(ArticleAction.OpenArticle(intent.getStringExtra(EXTRA_ARTICLE_ID)!!))
    }

    private fun navigate(event: ViewEvent) {
        when (event) {
            is ArticleNavigation.Dismissed -> finish()
            is ArticleNavigation.OpenTab -> {
                // The caller receives the tab's enum name under "tab" with RESULT_OK.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_TAB, event.tab.name))
                finish()
            }
            is ArticleNavigation.Unsupported ->
                Toast.makeText(this, strings.invalidLinkTappedError(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Back does not finish the screen directly. It asks the reducer, and only a Dismissed event
     * calls finish.
     */
    override fun onBackPressed() {
        store.dispatch(ArticleAction.DismissCurrent)
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "articleId"
        private const val EXTRA_TAB = "tab"

        /**
         * This sets the article id extra that onCreate requires.
         */
        fun newIntent(context: Context, articleId: String): Intent =
            Intent(context, ArticleActivity::class.java).putExtra(EXTRA_ARTICLE_ID, articleId)
    }
}
