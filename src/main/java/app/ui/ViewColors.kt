/*
 * Applies the colors from a BeaconColors object to standard views: the main color goes to
 * backgrounds, tints and indicators, the text color to labels and foregrounds, and fixed resource
 * colors to disabled buttons.
 */
package app.ui

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.ui.R

internal fun View.applyBackgroundColor(beaconColors: BeaconColors) {
    setBackgroundColor(beaconColors.getColor())
}

internal fun ViewGroup.applyBackgroundColor(beaconColors: BeaconColors) {
    setBackgroundColor(beaconColors.getColor())
}

internal fun Button.applyButtonColors(beaconColors: BeaconColors) {
    // The first matching state wins. Enabled views get the theme text color, and the negated
    // attribute matches disabled ones, which get the disabled resource color.
    val textColorList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        ),
        intArrayOf(
            beaconColors.getTextColor(),
            ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_text)
        )
    )

    val backgroundTintList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        ),
        intArrayOf(
            beaconColors.getColor(),
            ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg)
        )
    )

    setTextColor(textColorList)
    this.backgroundTintList = backgroundTintList

    if (this is MaterialButton) {
        // MaterialButton icons are tinted separately with the text color and do not change when
        // the button is disabled.
        iconTint = ColorStateList.valueOf(beaconColors.getTextColor())
    }
}

internal fun ImageView.applyImageTint(
    beaconColors: BeaconColors,
    tintBackground: Boolean = false
) {
    // With tintBackground, the icon takes the text color and the background drawable takes the
    // main color; otherwise the icon takes the main color.
    if (tintBackground) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColors.getTextColor()))
        background.tintDrawable(beaconColors.getColor())
    } else {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColors.getColor()))
    }
}

internal fun ProgressBar.applyProgressTint(beaconColors: BeaconColors) {
    indeterminateTintList = ColorStateList.valueOf(beaconColors.getColor())
}

internal fun TextView.applyTextColor(beaconColors: BeaconColors) {
    setTextColor(beaconColors.getTextColor())
}

@Suppress("OverridingDeprecatedMember")
internal fun RecyclerView.applyEdgeEffectColor(beaconColors: BeaconColors) {
    // Each edge effect the RecyclerView creates through this factory gets the main color.
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            return EdgeEffect(view.context).apply {
                color = beaconColors.getColor()
            }
        }
    }
}

internal fun TabLayout.applyTabColors(beaconColors: BeaconColors) {
    setSelectedTabIndicatorColor(beaconColors.getTextColor())
    setBackgroundColor(beaconColors.getColor())
    setTabTextColors(
        ColorUtils.setAlphaComponent(beaconColors.getTextColor(), 180),
        beaconColors.getTextColor()
    )
}

internal fun TextView.applySecondaryTextColor(beaconColors: BeaconColors) {
    // Uses the same 180 alpha as unselected tabs, so secondary text matches them.
    setTextColor(ColorUtils.setAlphaComponent(beaconColors.getTextColor(), 180))
}
