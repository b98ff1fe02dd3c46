package app.widget.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView scroll listener that tracks which items are actually
 * visible to the user (calculated via calls to findFirst/LastCompletelyVisibleItemPosition)
 *
 * So, if there are 10 items, the only ones that will be triggered are those
 * viewable to the user.
 */
abstract class ItemVisibilityTracker(
        private val layoutManager: LinearLayoutManager

) : RecyclerView.OnScrollListener(), ItemVisibilityHandler {


        /**
         * Keys already reported; an item is reported at most once per key for this tracker's
         * lifetime.
         */
        private val seenItems = mutableSetOf<String>()

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (layoutManager.itemCount == 0) return
                // Calculate which items are currently visible
                val firstItem = layoutManager.findFirstCompletelyVisibleItemPosition()
                // Both can be NO_POSITION (-1) when no item is fully visible; then the range is
                // only -1 and the NO_POSITION check skips it.
                val lastItem = layoutManager.findLastCompletelyVisibleItemPosition()
                val maxItem = layoutManager.itemCount - 1

                // If there is a list of legit positions (valid data)
                if (firstItem <= lastItem) {
                        for (position in firstItem..lastItem) {
                                if (position != RecyclerView.NO_POSITION
                                        && position <= maxItem
                                        && !isItemSeen(position)
                                ) {
                                        val itemId = getItemKey(position)

                                        // add returns false for a key already seen, so duplicate
                                        // keys at different positions report only the first.
                                        if (
                                                         itemId.isNotBlank()
                                                && seenItems.add(itemId)
                                        ) {
                                                onItemVisible(position, itemId)
                                        }
                                }
                        }
                }
        }

    /**
     * Returns the key under which an item is remembered as seen.
     *
     * Once an item's key has been reported, it will not trigger its seen
     * state again, even if you scroll back to it. Blank keys are never reported.
     */
        abstract fun getItemKey(position: Int): String

        /**
         * Lets the subclass exclude positions already seen elsewhere before their key is computed.
         */
        abstract fun isItemSeen(position: Int): Boolean
}
