/*
 * Checks the row layout of LoadMoreAdapter and DiffLoadMoreAdapter inside a real RecyclerView.
 * Data rows come first, then the loading row or the footer. The adapter methods change those
 * trailing rows, and shown() idles the main looper and reads the laid-out children from top to
 * bottom. A data observer records the insert ranges, so the test can check that appended pages
 * report where they land.
 */
package app.widget.scroll

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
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
class LoadMoreAdapterTest {
    /**
     * Minimal subclass: text rows for the data, a "footer" text for the footer, and its own
     * distinct view types.
     */
    private class Words : LoadMoreAdapter<String>() {
        override fun getDataViewType() = 1
        override fun getFooterViewType() = 2
        override fun createFooterViewHolder(parent: ViewGroup) = FooterViewHolder(TextView(parent.context).apply { text = "footer" })
        override fun createItemViewHolder(parent: ViewGroup) = object : ItemViewHolder<String>(TextView(parent.context)) {
            override fun bind(item: String, itemClick: (String) -> Unit) {
                (itemView as TextView).text = item
            }
        }
    }

    /**
     * Overrides no view-type methods, so the diffed adapter's default footer type is used, and its
     * item holder factory receives the view type.
     */
    private class DiffedWords : DiffLoadMoreAdapter<String>(object : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    }) {
        override fun createFooterViewHolder(parent: ViewGroup) = FooterViewHolder(TextView(parent.context).apply { text = "footer" })
        override fun createItemViewHolder(parent: ViewGroup, viewType: Int) = object : ItemViewHolder<String>(TextView(parent.context)) {
            override fun bind(item: String, itemClick: (String) -> Unit) {
                (itemView as TextView).text = item
            }
        }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = Words()
    private val inserted = mutableListOf<Pair<Int, Int>>()
    /**
     * The list is attached as the activity's content, so it gets laid out and shown() can read its
     * children.
     */
    private val list = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@LoadMoreAdapterTest.adapter
        activity.setContentView(this)
    }

    /**
     * Children are sorted by top because their index order need not match the screen order. Any
     * child that is not a TextView is the loading row.
     */
    private fun shown(): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
            .map { (it as? TextView)?.text?.toString() ?: "loading" }
    }

    @Test
    fun pagesLoadingRowAndFooterEachShowInTheirPlace() {
        // The observer records each insert as a start-and-count pair.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted += positionStart to itemCount
            }
        })
        adapter.appendItems(listOf("a", "b", "c"))
        assertEquals(listOf("a", "b", "c"), shown())
        // The loading row goes after the last data row.
        adapter.showLoadingMore()
        assertEquals(listOf("a", "b", "c", "loading"), shown())
        adapter.appendItems(listOf("d", "e"))
        // Three rows existed, so two new rows are inserted starting at position 3.
        assertEquals("the list is told where the new rows are", 3 to 2, inserted.last())
        assertEquals(listOf("a", "b", "c", "d", "e", "loading"), shown())
        // Showing the footer replaces the loading row, and hiding it leaves no trailing row at
        // all.
        adapter.setFooterVisible(true)
        assertEquals(listOf("a", "b", "c", "d", "e", "footer"), shown())
        adapter.setFooterVisible(false)
        assertEquals(listOf("a", "b", "c", "d", "e"), shown())
        adapter.appendItems(listOf("f"))
        // showFooter puts the footer back after the newly appended "f".
        adapter.showFooter()
        assertEquals(listOf("a", "b", "c", "d", "e", "f", "footer"), shown())
        // clear removes the data along with the trailing rows.
        adapter.clear()
        assertEquals(emptyList<String>(), shown())
    }

    @Test
    fun theDiffedListShowsItsDefaultTypedFooterBeforeTheLoadingRow() {
        // The list switches to the diffed adapter, so these rows come from it.
        val diffed = DiffedWords()
        list.adapter = diffed
        diffed.appendItems(listOf("a", "b"))
        diffed.showLoadingMore()
        // keepFooter leaves the footer in place once the loading row goes.
        diffed.hideLoadingMore(keepFooter = true)
        assertEquals(listOf("a", "b", "footer"), shown())
        diffed.showLoadingMore()
        // Here the loading row follows the footer instead of replacing it.
        assertEquals(listOf("a", "b", "footer", "loading"), shown())
    }
}
