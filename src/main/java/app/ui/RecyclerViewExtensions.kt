/*
 * Smooth-scrolls a linear list to its newest item. It does nothing for an empty list or other
 * layout managers.
 */
package app.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.scrollToLastItem() {
  (layoutManager as? LinearLayoutManager)?.run {
    val lastItem = itemCount
    if (lastItem > 0) {
      // A reversed layout draws its last item at position 0.
      if (reverseLayout) {
        smoothScrollToPosition(0)
      } else {
        smoothScrollToPosition(lastItem - 1)
      }
    }
  }
}
