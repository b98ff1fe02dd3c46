/*
 * Binds article items into a load-more list. Each data row shows the article title plus either a
 * link icon or a preview body, and a footer row offers a get-in-touch button with its own
 * callback. The two layout resource IDs double as view types, and each create method inflates the
 * layout matching its own type. Item clicks are handed to the base adapter, while the footer click
 * is kept here and passed to each footer holder.
 */
package presentation.articles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.di.KoinScope
import app.ui.LocalizedStrings
import app.ui.hide
import app.ui.throttledClick
import app.ui.show
import app.widget.scroll.LoadMoreAdapter
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.extensions.bindPreviewText
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.component.inject

internal class ArticleAdapter(
    itemClick: (itemUI: ArticleUI) -> Unit,
    private val footerClick: () -> Unit
) : LoadMoreAdapter<ArticleUI>(itemClick) {

    /**
     * Using layout IDs as view types keeps the footer and data types distinct without separate
     * constants.
     */
    override fun getFooterViewType(): Int = R.layout.hs_beacon_item_article_cant_find

    override fun getDataViewType(): Int = R.layout.hs_beacon_item_article

    /**
     * The parent only supplies layout params. With attachToRoot false, the inflated view is not
     * added to it here.
     */
    override fun createFooterViewHolder(parent: ViewGroup): LoadMoreAdapter.FooterViewHolder =
        FooterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(getFooterViewType(), parent, false),
            footerClick
        )

    override fun createItemViewHolder(parent: ViewGroup): LoadMoreAdapter.ItemViewHolder<ArticleUI> =
        ArticleViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(getDataViewType(), parent, false)
        )

    /**
     * A footer row whose texts come from injected localized strings at bind time, and whose button
     * forwards to the adapter's footer callback.
     */
    class FooterViewHolder(
        view: View,
        footerClick: () -> Unit
    ) : LoadMoreAdapter.FooterViewHolder(view), KoinScope {

        // Koin's inject is lazy, so the strings are resolved on first access, which happens during
        // the first bind call.
        private val strings by inject<LocalizedStrings>()
        private val answerText: TextView = view.findViewById(R.id.cantFindAnswerText)
        private val answerButton: Button = view.findViewById(R.id.cantFindAnswerButton)

        // The listener is registered once when the holder is created, so binding a recycled holder
        // again does not add another.
        init {
            answerButton.setOnClickListener { handleClick(footerClick, it) }
        }
        // The clicked view is ignored; each click simply invokes the callback.
        private fun handleClick(footerClick: () -> Unit, view: View) {
            footerClick.invoke()
        }

        // Assigns the button and message text from the localized strings each time the footer is
        // bound.
        override fun bind() {
            answerButton.text = strings.getInTouch()
            answerText.text = strings.cantFindAnswer()
        }
    }

    /**
     * A row for a single article. Its views are looked up by ID on every bind instead of being
     * cached in fields.
     */
    class ArticleViewHolder(override val containerView: View) :
        LoadMoreAdapter.ItemViewHolder<ArticleUI>(containerView),
        LayoutContainer {

        /**
         * Link articles show the link icon and hide the body, undoing any state left from a doc
         * article when the holder is recycled.
         */
        private fun bindTitle(title: String) {
            containerView.findViewById<TextView>(R.id.articleTitle).text = title
            containerView.findViewById<View>(R.id.articleLinkIcon).show()
            containerView.findViewById<View>(R.id.articleBody).hide()
        }

        /**
         * Doc articles hide the link icon and fill the body from the preview through
         * bindPreviewText.
         */
        private fun bindTitleAndPreview(title: String, preview: String) {
            containerView.findViewById<TextView>(R.id.articleTitle).text = title
            containerView.findViewById<View>(R.id.articleLinkIcon).hide()
            preview.bindPreviewText(containerView.findViewById<TextView>(R.id.articleBody))
        }

        /**
         * Dispatches on the concrete article type. Any other ArticleUI subtype gets no title or
         * body binding but still gets the click handler.
         */
        override fun bind(itemUI: ArticleUI, itemClick: (itemUI: ArticleUI) -> Unit) {
            when (itemUI) {
                is ArticleDocUI -> bindTitleAndPreview(itemUI.title, itemUI.preview)
                is ArticleLinkUI -> bindTitle(itemUI.title)
            }
            // The handler is set on every bind so that its lambda captures the item now shown in
            // this possibly recycled holder, not an earlier one.
            containerView
                .findViewById<View>(R.id.articleContainer)
                .throttledClick { _ -> itemClick(itemUI) }
        }
    }
}
