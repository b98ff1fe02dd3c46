/*
 * Binds a list of ArticleItem values to ArticleDetailItemView rows, with the shared diffCallback
 * deciding between a full bind and a partial bind. A full bind passes the item, its adapter
 * position, the adapter-wide animation flag and the click handler to the view. A partial bind
 * receives Changed payloads and only starts or stops the view's animation, based on the new state.
 * setAnimationEnabled affects only binds that run after it is called, because rows that are
 * already bound keep the flag value they were given.
 */
package beacon.article.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.common.widget.stack.CardStackViewAnimatorHelper
import com.melvinia.beacon.internal.presentation.ui.article.ArticleDetailItemView
import com.melvinia.beacon.internal.presentation.ui.article.ArticleDetailItemView.ArticleDetailItemClicks
import com.melvinia.beacon.internal.presentation.ui.article.ArticleDetailPayload.Changed
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem

internal class ArticleDetailAdapter(
    private val articleDetailItemClicks: ArticleDetailItemClicks
) : ListAdapter<ArticleItem, ArticleDetailAdapter.ArticleDetailViewHolder>(diffCallback) {

    /**
     * Read only during a full bind, so changing it does not restyle rows that are already on
     * screen until they are bound again.
     */
    private var animationEnabled = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleDetailViewHolder {
        val view = ArticleDetailItemView(parent.context)
        return ArticleDetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: ArticleDetailViewHolder, position: Int) {
        val article = getItem(position)
        holder.bind(
            article,
            animationEnabled = animationEnabled,
            articleDetailItemClicks
        )
    }

    override fun onBindViewHolder(
        holder: ArticleDetailViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list means RecyclerView wants a full rebind, for example when
        // getChangePayload returned null, so this delegates to the two-argument overload.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // RecyclerView can merge several payloads into one bind, so more than one Changed may
            // arrive. They are applied in order, which means the last one decides whether the
            // animation runs. Payloads of any other type are ignored.
            payloads.forEach { payload ->
                when (payload) {
                    is Changed -> {
                        applyPayloadChange(holder, payload)
                    }
                }
            }
        }
    }

    fun setAnimationEnabled(enabled: Boolean) {
        this.animationEnabled = enabled
    }

    private fun applyPayloadChange(
        holder: ArticleDetailViewHolder,
        payload: Changed
    ) {
        // Branches are checked in order. Suspended always does nothing. Shown but not completed
        // stops the animation. Shown and completed, or pending, starts it. Example: isShown=true
        // and isCompleted=true skip the second branch and reach the third, so the animation
        // starts. Any other combination leaves the animation as it is.
        when {
            payload.state.isSuspended -> {
                // nothing to do while suspended
            }

            payload.state.isShown && !payload.state.isCompleted -> {
                holder.stopAnimation()
            }

            payload.state.isShown || payload.state.isPending -> {
                holder.startAnimation()
            }
        }
    }

    class ArticleDetailViewHolder(
        private val articleDetailItemView: ArticleDetailItemView
    ) : RecyclerView.ViewHolder(articleDetailItemView),
        CardStackViewAnimatorHelper {
        /**
         * Holds the item from the last bind, so that shouldAnimate can skip Loading placeholders.
         */
        private var article: ArticleItem? = null
        /**
         * Never reset by bind, so once set it stays true for the whole life of this holder, even
         * after the holder is reused for another item.
         */
        private var hasAnimated = false

        override fun shouldAnimate(): Boolean {
            // True only when this holder has not animated yet, sits at adapter position 0, and
            // does not hold a Loading item. A true answer also sets hasAnimated, so a second call
            // on the same holder returns false.
            val shouldAnimate = !(
                hasAnimated ||
                    adapterPosition != 0 ||
                    article is ArticleItem.Loading
                )
            if (shouldAnimate) {
                hasAnimated = true
            }
            return shouldAnimate
        }

        fun bind(
            article: ArticleItem,
            animationEnabled: Boolean,
            articleDetailItemClicks: ArticleDetailItemClicks
        ) {
            this.article = article
            // The adapter position is read at bind time and passed to the view as it stands then.
            articleDetailItemView.bind(
                article,
                adapterPosition,
                animationEnabled,
                articleDetailItemClicks
            )
        }

        fun stopAnimation() {
            articleDetailItemView.stopAnimation()
        }

        fun startAnimation() {
            articleDetailItemView.startAnimation()
        }
    }
}
