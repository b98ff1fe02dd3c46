package app.widget.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    // The current offset index of data you have loaded
    private var page = 0

    // True while a requested page is still loading
    private var loading = false

    // To enable the behaviour of loading more
    private var enabled = true

    // Sets the starting page index
    private val startPage = 1

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private val visibleThreshold = 3

    // Whether loadMore may be triggered at all
    private var active = true

    /**
     * Callers must invoke this after a page finishes, otherwise onScrolled keeps returning early
     * and no further page is requested.
     */
    fun resetLoading() {
        loading = false
    }

    // Defines the process for actually loading more data based on page
    abstract fun loadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Unlike setEnabled(false), this also clears active, so only reset() can resume loading.
     */
    fun disable() {
        active = false
        loading = false
        enabled = false
    }

    fun reset() {
        // The page is set to startPage here, and onScrolled increments before calling loadMore, so
        // the first load after reset asks for page 2; before any reset it asks for page 1.
        page = startPage
        active = true
        loading = false
        enabled = true
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {

        if (!active || !enabled) {
            return
        }
        if (loading) {
            return
        }

        // With no adapter attached there is nothing to page through.
        val totalCount = view.adapter?.itemCount ?: return

        val totalItemCount = layoutManager.itemCount
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        // Load the next page once the last visible item is within the threshold of the end
        if (lastVisibleItemPosition + visibleThreshold > totalItemCount && totalCount > visibleThreshold) {
            page++
            // Set before loadMore, so a synchronous loadMore that calls resetLoading is not undone.
            loading = true
            loadMore(page, totalItemCount, view)
        }
    }

}
