/*
 * Adapts a diffed list for a RecyclerView and appends up to two extra rows after the data: a
 * footer and a progress row shown while more data loads. The two booleans decide which extra rows
 * exist, and getItemCount and getItemViewType derive positions from them. onCreateViewHolder and
 * onBindViewHolder dispatch on the resulting view type to subclass item holders, the footer holder
 * or the tinted loading holder. Data changes go through submitList, so item rows are diffed, while
 * the extra rows are announced with explicit notify calls that must follow the flag changes.
 */
package app.widget.scroll

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ui.BeaconColors
import app.ui.applyProgressTint
import app.di.KoinScope
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal abstract class DiffLoadMoreAdapter<T: Any>(
    diffCallback: DiffUtil.ItemCallback<T>,
    private val itemClick: (T) -> Unit = {}
) : ListAdapter<T, RecyclerView.ViewHolder>(diffCallback), KoinScope {

    // Resolved lazily through Koin and passed to each loading holder to tint its progress bar.
    private val beaconColors: BeaconColors by inject()

    private var loadingVisible: Boolean = false
    private var footerVisible: Boolean = false

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<T>
    open fun createFooterViewHolder(parent: ViewGroup): FooterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(getFooterViewType(), parent, false)
        return FooterViewHolder(view)
    }

    val currentItems: List<T> get() = currentList
    // Returns null for negative positions and for the footer or loading row positions, which lie
    // past currentList.
    fun getItemOrNull(position: Int): T? = if (position < 0 || position >= currentList.size) null else currentList[position]

    private val lastPosition: Int
        get() = itemCount - 1

    open fun getDataViewType(position: Int): Int = DATA_VIEW_TYPE
    open fun getFooterViewType(): Int = FOOTER_VIEW_TYPE
    // The layout resource id doubles as the loading row's view type, so onCreateViewHolder can
    // inflate the view type directly; overriding this changes both.
    open fun getLoadingLayoutRes(): Int = R.layout.hs_beacon_item_list_loading_more

    open fun clear() {
        submitList(null)
        footerVisible = false
        loadingVisible = false
    }

    // Builds a new list because ListAdapter ignores a submit of the same list instance; the diff
    // then inserts the appended rows.
    fun appendItems(moreResults: List<T>) {
        val mutableItems = currentList.toMutableList()
        mutableItems.addAll(moreResults)
        submitList(mutableItems)
    }

    fun hideLoadingMore(keepFooter: Boolean = false) {
        // Read before the flags change, so it is the index of the current last row, the one being
        // replaced or removed; with 10 items and the loading row shown it is 10.
        val position = lastPosition

        if (keepFooter) {
            footerVisible = true
            loadingVisible = false
            notifyItemChanged(position)
        } else {
            footerVisible = false
            loadingVisible = false
            notifyItemRemoved(position)
        }
    }

    fun showLoadingMore() {
        loadingVisible = true
        // The flag is set first so lastPosition already counts the new row: with 10 items the
        // loading row is inserted at 10.
        notifyItemInserted(lastPosition)
    }

    override fun getItemCount(): Int {
        var count = 0

        count += currentList.size
        count += if (loadingVisible) 1 else 0
        count += if (footerVisible) 1 else 0

        return count
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            loadingVisible && position == lastPosition -> getLoadingLayoutRes()
            // The footer follows the items, before the loading row when both are shown.
            footerVisible && position == currentList.size -> getFooterViewType()
            else -> getDataViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            getFooterViewType() -> createFooterViewHolder(parent)
            getLoadingLayoutRes() -> {
                val loadingView = inflater.inflate(viewType, parent, false)
                LoadingViewHolder(loadingView, beaconColors)
            }
            else -> createItemViewHolder(parent, viewType)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type is recomputed from position so each cast matches the holder made for that
        // type in onCreateViewHolder.
        when (getItemViewType(position)) {
            getFooterViewType() -> (holder as FooterViewHolder)
                .bind()

            getLoadingLayoutRes() -> (holder as LoadingViewHolder)
                .bind()

            else -> {
                (holder as ItemViewHolder<T>)
                    .bind(getItem(position), itemClick)
            }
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

    private companion object {
        /**
         * Negative values keep the defaults apart from the loading row's view type, which is a
         * layout resource id.
         */
        private const val DATA_VIEW_TYPE = -200
        private const val FOOTER_VIEW_TYPE = -100
    }
}
