/*
 * Tells RecyclerView how ArticleItem lists change. Items match by id and their contents compare by
 * equality. When both versions are Detail items and only their state differs, a Changed payload is
 * produced, which lets the adapter update the row's animation instead of rebinding it fully.
 */
package beacon.article.adapter

import androidx.recyclerview.widget.DiffUtil
import com.melvinia.beacon.internal.presentation.ui.article.ArticleDetailPayload.Changed
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem

internal val diffCallback = object : DiffUtil.ItemCallback<ArticleItem>() {

    override fun areItemsTheSame(oldItem: ArticleItem, newItem: ArticleItem): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ArticleItem, newItem: ArticleItem): Boolean {
        return oldItem == newItem
    }

    override fun getChangePayload(oldItem: ArticleItem, newItem: ArticleItem): Any? {
        return when {
            oldItem is ArticleItem.Detail &&
                newItem is ArticleItem.Detail &&
                oldItem.state != newItem.state -> {
                // Carries only the new state, which is all applyPayloadChange reads to choose
                // between starting and stopping the animation.
                Changed(newItem.state)
            }

            else -> null
        }
    }
}
