/*
 * SRC_ATOP paints the color only over the drawable's existing pixels, replacing any previous color
 * filter.
 */
package app.ui

import android.graphics.drawable.Drawable
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

internal fun Drawable.tintDrawable(color: Int) {
    colorFilter =
        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP)
}
