/*
 * Shows a top or bottom shadow view while content is hidden above or below, for either a
 * RecyclerView or a NestedScrollView; a null view is simply skipped.
 */
package app.widget.scroll

import android.graphics.Rect
import android.view.View

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import app.ui.setVisible

class ScrollShadowListener(
    private val bottomView: View? = null,
    private val topView: View? = null
) :
    RecyclerView.OnScrollListener(),
    NestedScrollView.OnScrollChangeListener {

    override fun onScrollChange(
        v: NestedScrollView?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        val nestedScrollView = v ?: return
        val scrollableHeight = nestedScrollView.getChildAt(0)?.height ?: return

        val rect = Rect()
        // The drawing rect covers the visible part in scrolled coordinates, so a top of 0 means
        // the start and a bottom equal to the child's height means the end.
        nestedScrollView.getDrawingRect(rect)


        topView?.setVisible(rect.top != 0)
        bottomView?.setVisible(rect.bottom != scrollableHeight)
    }


    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // A positive direction asks whether the list can still scroll down, meaning content sits
        // below.
        val canScrollDown = recyclerView.canScrollVertically(1)

        bottomView?.setVisible(canScrollDown)

        val canScrollUp = recyclerView.canScrollVertically(-1)

        topView?.setVisible(canScrollUp)
    }
}
