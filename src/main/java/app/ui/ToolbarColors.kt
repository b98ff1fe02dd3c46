/*
 * Holds a toolbar colour and derives a darker status bar colour and a contrasting text colour from
 * it. Every call to setColor recomputes both derived values. Construction first loads the light
 * and dark text colours from resources, then picks the starting colour from the datastore config,
 * or the default primary colour when the config is not valid.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.extensions.parseColor
import com.melvinia.beacon.ui.R

class ToolbarColors(context: Context, datastore: BeaconDatastore) : BeaconColors {

    private val darkTextColor: Int
    private val lightTextColor: Int
    private var color: Int = 0
    private var statusBarColor: Int = 0
    private var textColor: Int = 0

    override fun getColor(): Int {
        return color
    }

    override fun setColor(color: Int) {
        this.color = color
        statusBarColor = this.darkenColor(color)
        textColor = this.pickTextColor(color)
    }

    override fun getTextColor(): Int {
        return textColor
    }

    override fun getStatusBarColor(): Int {
        return statusBarColor
    }

    /**
     * The text colour resources must be loaded before setColor runs below, because pickTextColor
     * reads them.
     */
    init {
        darkTextColor = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark)
        lightTextColor = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light)
        val config = datastore.configWithOverrides

        setColor(if (config.isValid()) {
            config.display.color.parseColor()
        } else {
            ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary)
        })
    }

    private fun pickTextColor(color: Int): Int {
        return if (isColorDark(color)) {
            lightTextColor
        } else {
            darkTextColor
        }
    }

    /**
     * Each RGB channel drops by 30 and is floored at 0 while alpha is kept; for example,
     * 0xFF104080 becomes 0xFF002262.
     */
    private fun darkenColor(color: Int): Int {
        val red = Color.red(color)
                .minus(30)
                .takeIf { it >= 0 } ?: 0
        val green = Color.green(color)
                .minus(30)
                .takeIf { it >= 0 } ?: 0
        val blue = Color.blue(color)
                .minus(30)
                .takeIf { it >= 0 } ?: 0
        val alpha = Color.alpha(color)

        return Color.argb(alpha, red, green, blue)
    }
}
