/*
 * Base holder for chat rows, whose subclasses implement bind. setupViewDependingOnPreviousMessage
 * sets the container's top margin from whether the previous item has the same author. It then runs
 * the matching optional callback so a subclass can restyle its bubble.
 */
package chat.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.setMargins

internal abstract class ChatItemViewHolder<T>(
    view: View
) : RecyclerView.ViewHolder(view) {

    abstract fun bind(event: T)

    fun setupViewDependingOnPreviousMessage(
        container: ViewGroup,
        isPreviousMessageSameAuthor: Boolean,
        onSmallMargin: (() -> Unit)? = null,
        onLargeMargin: (() -> Unit)? = null
    ) {
        // A same-author item gets the 6 top margin so it sits close to the one before it. A new
        // author gets 16.
        if (isPreviousMessageSameAuthor) {
            container.setMargins(top = marginSmall)
            onSmallMargin?.invoke()
        } else {
            container.setMargins(top = marginLarge)
            onLargeMargin?.invoke()
        }
    }

    companion object {
        /** In dp, as setMargins takes them. */
        private const val marginLarge = 16
        private const val marginSmall = 6
    }
}
