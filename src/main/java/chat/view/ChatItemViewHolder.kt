package chat.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui2.dp
import app.ui2.updateMargin

/**
 * Base for chat item holders; adds the shared top spacing that groups consecutive items from one
 * author.
 */
internal abstract class ChatItemViewHolder<T>(
    view: View
) : RecyclerView.ViewHolder(view) {

    fun setupViewDependingOnPreviousMessage(
        container: ViewGroup,
        isPreviousMessageSameAuthor: Boolean,
        onSmallMargin: (() -> Unit)? = null,
        onLargeMargin: (() -> Unit)? = null
    ) {
        // Consecutive items by one author get a 6dp gap, and a change of author gets 16dp; the
        // callbacks let subclasses switch bubble shape to match.
        if (isPreviousMessageSameAuthor) {
            container.updateMargin(top = marginSmall)
            onSmallMargin?.invoke()
        } else {
            container.updateMargin(top = marginLarge)
            onLargeMargin?.invoke()
        }
    }

    companion object {
        /**
         * dp is computed once in the companion, so every holder shares these two pixel values.
         */
        private val marginLarge = 16.dp
        private val marginSmall = 6.dp
    }
}
