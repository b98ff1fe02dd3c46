/*
 * Feeds a RecyclerView from an internal mutable list and adds at most one trailing row, either a
 * progress row while more data loads or a footer. Every mutator changes the list or the two flags
 * first and then sends the matching notify call, since getItemCount, lastPosition and
 * getItemViewType are all derived from the current state. View holders are created and bound by
 * dispatching on the view type, with the loading layout id serving as the loading row's type and
 * the subclass defining the data and footer types.
 */
package app.widget.scroll

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.ui.BeaconColors
import app.ui.applyProgressTint
import app.di.KoinScope
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal abstract class LoadMoreAdapter<T : Any>(
    private val itemClick: (T) -> Unit = {},
    hideLoadingIndicator: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinScope {

    // Injected through Koin and handed to each loading holder to tint its progress bar.
    val beaconColors: BeaconColors by inject()

    private val items = mutableListOf<T>()
    private var loadingMore: Boolean = false
    private var footerVisible: Boolean = false

    private val isLoadingMore
        get() = loadingMore

    private val lastPosition
        get() = itemCount - 1

    abstract fun getDataViewType(): Int
    abstract fun getFooterViewType(): Int
    abstract fun createFooterViewHolder(parent: ViewGroup): FooterViewHolder
    abstract fun createItemViewHolder(parent: ViewGroup): ItemViewHolder<T>

    fun clear() {
        items.clear()

        // Flags are reset before the refresh so the rebind sees zero rows.
        footerVisible = false
        loadingMore = false
        notifyDataSetChanged()
    }

    private fun getItem(position: Int) = items[position]

    fun appendItems(moreResults: List<T>) {
        // Measured before addAll. The new items start at the old items.size, which is count with a
        // trailing row present and count + 1 without one.
        val count = itemCount - 1

        items.addAll(moreResults)

        // An itemCount of at most 1 before the append means nothing or a single row was shown, so
        // the whole set is refreshed; otherwise, with 5 items and the loading row, count is 5 and
        // adding 3 inserts a range of 3 rows starting at 5.
        if (count < 1) notifyDataSetChanged()
        else notifyItemRangeInserted(items.size - moreResults.size, moreResults.size)
    }

    fun showFooter() {
        footerVisible = true
        // The flag is set first so lastPosition already includes the footer; with 4 items it is
        // inserted at 4.
        notifyItemInserted(lastPosition)
    }

    fun showLoadingMore() {
        loadingMore = true
        notifyItemInserted(lastPosition)
    }

    fun setFooterVisible(visible: Boolean) {
        // Taken before the flags change, so it indexes the current trailing row, which becomes the
        // footer in place or is removed.
        val position = lastPosition

        if (visible) {
            footerVisible = true
            loadingMore = false
            notifyItemChanged(position)
        } else {
            loadingMore = false
            footerVisible = false
            notifyItemRemoved(position)
        }
    }

    override fun getItemCount(): Int {
        var count = 0

        count += items.size
        // The loading row and the footer share the last position, so only one of them is counted
        count += if (isLoadingMore) 1 else if (footerVisible) 1 else 0

        return count
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            isLoadingMore && position == lastPosition -> R.layout.hs_beacon_item_list_loading_more
            // A footer type of 0 turns the footer off, so the last row falls through to the data
            // type.
            footerVisible && position == lastPosition && getFooterViewType() != 0 -> getFooterViewType()
            else -> getDataViewType()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            getDataViewType() -> createItemViewHolder(parent)
            getFooterViewType() -> createFooterViewHolder(parent)
            else -> {
                val loadingView = inflater.inflate(R.layout.hs_beacon_item_list_loading_more, parent, false)
                LoadingViewHolder(loadingView, beaconColors)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from position so each cast matches the holder built for that
        // type.
        when (getItemViewType(position)) {
            getDataViewType() -> {
                val item = getItem(position)
                (holder as ItemViewHolder<T>).bind(item, itemClick)
            }

            getFooterViewType() -> (holder as FooterViewHolder)
                .bind()

            else -> (holder as LoadingViewHolder).bind()
        }
    }

    internal abstract class ItemViewHolder<U : Any>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: U, itemClick: (U) -> Unit)
    }

    internal open class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind() {}
    }

    internal class LoadingViewHolder(view: View, private val beaconColors: BeaconColors) :
        RecyclerView.ViewHolder(view) {

        private val progressBar: ProgressBar = view.findViewById(R.id.beacon_list_loading)

        fun bind() {
            progressBar.isIndeterminate = true
            progressBar.applyProgressTint(beaconColors)
        }
    }
}
