/*
 * Supplies RecyclerView overscroll glows so that only the bottom edge shows a glow, tinted from
 * the shared colors; every other edge gets an effect that draws nothing and reports a transparent
 * color.
 */
package app.widget.scroll

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.widget.EdgeEffect

import androidx.recyclerview.widget.RecyclerView

import app.ui.BeaconColors

class ColoredEdgeEffectFactory(private val colors: BeaconColors) : RecyclerView.EdgeEffectFactory() {

    override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
        return when (direction) {
            RecyclerView.EdgeEffectFactory.DIRECTION_BOTTOM -> EdgeEffect(view.context).apply {
                color = colors.getColor()
            }
            else -> TransparentEdgeEffect(view.context)
        }
    }

    class TransparentEdgeEffect(context: Context) : EdgeEffect(context) {

        /**
         * Returning false tells the list that no further redraw is needed, so these edges never
         * animate.
         */
        override fun draw(canvas: Canvas): Boolean {
            return false
        }

        override fun getColor(): Int {
            return Color.TRANSPARENT
        }
    }
}
