/*
 * A callback that reports which list item became visible, by position and id.
 */
package app.widget.scroll

interface ItemVisibilityHandler {
    fun onItemVisible(position: Int, itemId: String)
}
