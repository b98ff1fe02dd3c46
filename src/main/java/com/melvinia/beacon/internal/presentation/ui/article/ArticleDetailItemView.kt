/*
 * One card of the article reader, inflated from a layout into a full-size NestedScrollView. bind
 * shows the loading, content or error section according to the kind of ArticleItem. For a Detail,
 * bindDetail fills in the title, the HTML body and the rating bar. Link taps, retry and rating
 * choices become ArticleAction values dispatched through the ArticleDetailItemClicks that the
 * screen supplies.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.di.KoinScope
import app.ui.LocalizedStrings
import app.ui.fadeIn
import app.ui.renderHtml
import app.ui.setLinkClickHandler
import app.ui.setVisible
import app.ui.show
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

/**
 * One card of the reader's stack: the article (title, HTML body, rating bar), its loading or its
 * error with a retry.
 */
internal class ArticleDetailItemView(context: Context) : NestedScrollView(context), KoinScope {

    /** What the card's links, retry and rating hand to the screen. */
    interface ArticleDetailItemClicks {
        /**
         * This is handed to the rating bar when it is bound.
         */
        val docsOnly: Boolean
        fun dispatch(action: ArticleAction)
    }

    private val strings: LocalizedStrings by inject()
    /**
     * Holds the last bound item, so a Detail with unchanged details can skip rebinding.
     */
    private var item: ArticleItem? = null

    init {
        View.inflate(context, R.layout.hs_beacon_view_article_detail, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The retry label is set once, when the card is created.
        findViewById<Button>(R.id.articleRetry).text = strings.tryAgain()
    }

    /**
     * position is not used here. Any item that is not a Detail rebinds fully.
     */
    fun bind(item: ArticleItem, position: Int, animationEnabled: Boolean, clicks: ArticleDetailItemClicks) {
        // Only the rating state changed: the rating bar keeps its animations.
        if (item is ArticleItem.Detail && item.details == (this.item as? ArticleItem.Detail)?.details) return
        this.item = item
        findViewById<View>(R.id.articleLoading).setVisible(item is ArticleItem.Loading)
        findViewById<View>(R.id.articleContent).setVisible(item is ArticleItem.Detail)
        // Unavailable and NotFound share the error section and differ only in their text.
        findViewById<View>(R.id.articleError).setVisible(item is ArticleItem.Unavailable || item is ArticleItem.NotFound)
        findViewById<TextView>(R.id.articleErrorText).text =
            if (item is ArticleItem.NotFound) strings.articleNotFound() else strings.docsArticleErrorText()
        // The listener is replaced on each bind, so it always dispatches through the latest
        // clicks.
        findViewById<Button>(R.id.articleRetry).setOnClickListener { clicks.dispatch(ArticleAction.Reload) }
        if (item is ArticleItem.Detail) bindDetail(item, clicks)
        // Only when animationEnabled is true does the card fade in.
        if (animationEnabled) startAnimation()
    }

    private fun bindDetail(item: ArticleItem.Detail, clicks: ArticleDetailItemClicks) {
        val details = item.details
        // Maps each related article's URL to its id, so a tapped link can open in the reader. If
        // two related articles share a URL, the later one wins.
        val linkedArticles = details.related.associate { it.url to it.id }
        findViewById<TextView>(R.id.articleTitle).text = details.name
        findViewById<TextView>(R.id.articleBody).apply {
            text = details.text
            renderHtml()
            setLinkClickHandler { url -> clicks.dispatch(ArticleAction.LinkClicked(url, linkedArticles)) }
        }
        val ratingView = findViewById<ArticleRatingView>(R.id.articleRating)
        // A positive rating shows the thanks straight away, without waiting for the result. A
        // negative one only dispatches SendRateEvent.
        ratingView.bind(clicks.docsOnly, ArticleRatingView.ClickHandlers(
            positiveClick = {
                clicks.dispatch(ArticleAction.RateSuccess(details.id))
                ratingView.showThanks()
            },
            negativeClick = { clicks.dispatch(ArticleAction.SendRateEvent(details.id)) },
            onSearchClick = { clicks.dispatch(ArticleAction.ShowAnswers) },
            onTalkClick = { clicks.dispatch(ArticleAction.ShowAsk) }
        ))
        // bind leaves the bar hidden; it comes with the article's body.
        ratingView.show()
    }

    fun startAnimation() = fadeIn()

    /**
     * Cancels whatever is running on this view's ViewPropertyAnimator.
     */
    fun stopAnimation() = animate().cancel()
}
