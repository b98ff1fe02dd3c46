/*
 * Checks three RecyclerView scroll listeners on rows 50 px high in a list 200 px high.
 * ScrollShadowListener shows or hides top and bottom shadow views, ItemVisibilityTracker reports
 * fully visible items once by key, and EndlessScrollListener asks for the next page near the end.
 * The listeners take the shared LinearLayoutManager when they are built, before list() attaches
 * it, so both must use the same manager. Each scroll is followed by settle(), so callbacks have
 * run before the assertions.
 */
package app.widget.scroll

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScrollHelpersTest {
    /** Rows 50 px high in a list 200 px high: four rows show at a time. */
    private class Rows(private val count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = count
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, 50) }) {}
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val top = View(activity)
    private val bottom = View(activity)

    /**
     * Shared by each list and by the listeners under test, which read positions through it.
     */
    private val manager = LinearLayoutManager(activity)

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Attaches the list at 200 px high and settles so the first layout and its scroll callbacks
     * run.
     */
    private fun list(rows: Int, listener: RecyclerView.OnScrollListener) = RecyclerView(activity).also {
        it.layoutManager = manager
        it.adapter = Rows(rows)
        it.addOnScrollListener(listener)
        activity.setContentView(FrameLayout(activity).apply { addView(it, ViewGroup.LayoutParams(-1, 200)) })
        settle()
    }

    /**
     * Scrolls by a relative amount, so a later call starts from where the last one stopped.
     */
    private fun RecyclerView.scroll(dy: Int) {
        scrollBy(0, dy)
        settle()
    }

    private fun shadows() = listOf(top.visibility, bottom.visibility)

    @Test
    fun shadowsFollowTheScroll() {
        // The same listener also serves as a NestedScrollView scroll-change listener below.
        val listener = ScrollShadowListener(bottomView = bottom, topView = top)
        val rows = list(20, listener)
        // After 120 px there is content both above and below, so both shadows show.
        rows.scroll(120)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), shadows())
        rows.scroll(-120)
        // Back at the top the top shadow is GONE, and with 20 rows the bottom one stays.
        assertEquals(listOf(View.GONE, View.VISIBLE), shadows())

        // A 1000 px child in a 200 px page gives a largest scroll of 800.
        val page = NestedScrollView(activity).apply { addView(View(activity).apply { minimumHeight = 1000 }) }
        activity.setContentView(FrameLayout(activity).apply { addView(page, ViewGroup.LayoutParams(-1, 200)) })
        page.setOnScrollChangeListener(listener)
        settle()
        page.scrollTo(0, 300)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), shadows())
        page.scrollTo(0, 800)
        // At 800 the page is at its end, so the bottom shadow goes and the top shadow stays.
        assertEquals(listOf(View.VISIBLE, View.GONE), shadows())
        page.scrollTo(0, 0)
        assertEquals(listOf(View.GONE, View.VISIBLE), shadows())
    }

    @Test
    fun eachFullyVisibleItemIsReportedOnceByItsKey() {
        val seen = mutableListOf<Int>()
        val tracker = object : ItemVisibilityTracker(manager) {
            // Position 1 has a blank key, and position 8 shares the key "row 0" with position 0.
            override fun getItemKey(position: Int) = if (position == 1) " " else "row ${position % 8}"
            // Position 2 is already marked as seen, so it is never reported.
            override fun isItemSeen(position: Int) = position == 2
            override fun onItemVisible(position: Int, itemId: String) {
                seen += position
            }
        }
        val rows = list(10, tracker)
        rows.scroll(100)
        rows.scroll(-100)
        rows.scroll(500)
        // At first rows 0 to 3 show, and only 0 and 3 qualify. Scrolling 100 px adds 4 and 5.
        // Scrolling back adds nothing. With ten rows the list can scroll at most 300 px, so the
        // 500 px scroll shows rows 6 to 9, and 8 is skipped because its key was already reported.
        assertEquals("a blank key, a seen item and a key already reported are skipped", listOf(0, 3, 4, 5, 6, 7, 9), seen)
    }

    @Test
    fun nearTheEndTheNextPageIsAskedForOncePerLoad() {
        val pages = mutableListOf<Pair<Int, Int>>()
        val listener = object : EndlessScrollListener(manager) {
            override fun loadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                pages += page to totalItemsCount
            }
        }
        val rows = list(20, listener)
        // After 400 px rows 8 to 11 show, which does not count as near the end.
        rows.scroll(400)
        assertEquals("not yet near the end", emptyList<Pair<Int, Int>>(), pages)
        rows.scroll(350)
        rows.scroll(50)
        // Reaching the end at 800 px asks once for page 1 with all 20 items, even though two
        // scrolls happened.
        assertEquals(listOf(1 to 20), pages)
        // resetLoading allows the next request, and then even a scroll up near the end asks for
        // page 2.
        listener.resetLoading()
        rows.scroll(-50)
        assertEquals(listOf(1 to 20, 2 to 20), pages)
        listener.resetLoading()
        // A disabled listener makes no request even after a reset and near the end.
        listener.setEnabled(false)
        rows.scroll(50)
        assertEquals(2, pages.size)
    }
}
