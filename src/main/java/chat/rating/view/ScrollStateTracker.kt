/*
 * Records the list's scroll state from its callbacks so that scrolled dy is added to
 * ChatRatingView.scrollOffset only between a drag or settle and the next idle.
 */
package chat.rating.view

import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicInteger

// Adds the vertical scroll distance to the view's offset while the user drags or the list settles
internal class ScrollStateTracker(private val chatRatingView: ChatRatingView) : RecyclerView.OnScrollListener() {

    /**
     * The value is 0 when idle and otherwise DRAGGING or SETTLING; onScrolled adds dy only when it
     * is nonzero.
     */
    private val scrollState = AtomicInteger(0)

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        scrollState.compareAndSet(0, newState)

        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                // A settle ending in IDLE resets to 0 here; a drag ending in IDLE resets through
                // the final compare-and-set.
                if (scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
                    return
                }
            }
            RecyclerView.SCROLL_STATE_DRAGGING -> {
                scrollState.compareAndSet(0, newState)
                return
            }
            RecyclerView.SCROLL_STATE_SETTLING -> {}
            else -> return
        }

        // A drag that turns into a fling is recorded as SETTLING, so its later dy keeps being
        // added.
        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (scrollState.get()) {
            0 -> {}
            else -> chatRatingView.scrollOffset.getAndAdd(dy)
        }
    }
}
