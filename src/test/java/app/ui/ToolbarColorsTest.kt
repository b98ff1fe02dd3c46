/*
 * Checks that BeaconColors takes its brand colour from a config with an id, or falls back to the
 * default primary colour otherwise. It checks the colours derived from the brand colour: a status
 * bar shade darkened per channel and a light or dark text colour chosen by isColorDark. The view
 * extension helpers then apply these colours to buttons, icons, progress bars, text, backgrounds,
 * tabs and input fields. Expected values come from the library's own colour resources, read
 * through the activity so they match what the helpers resolve.
 */
package app.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolbarColorsTest : KoinComponent {
    private val datastore: BeaconDatastore by inject()
    private val colors: BeaconColors by inject()
    /**
     * A Robolectric activity that has been set up gives the views a themed context, which the
     * Material widgets need.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * State sets for reading ColorStateLists: enabled alone, and focused plus enabled.
     */
    private val enabled = intArrayOf(android.R.attr.state_enabled)
    private val focused = intArrayOf(android.R.attr.state_focused, android.R.attr.state_enabled)

    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    @Test
    fun theConfigsColourAndItsDerivedColoursReachTheViews() {
        // An id makes the config valid, so its display colour is taken.
        datastore.rawConfig = BeaconConfigApi(id = "b1", display = DisplayConfigApi("#32a8d9"))
        val brand = Color.parseColor("#32a8d9")
        val light = color(R.color.hs_beacon_toolbar_text_light)

        assertEquals(brand, colors.getColor())
        // Each channel of #32a8d9 drops by 30: 0x32 (50) becomes 0x14 (20), 0xa8 (168) becomes
        // 0x8a (138), and 0xd9 (217) becomes 0xbb (187).
        assertEquals(Color.rgb(0x14, 0x8a, 0xbb), colors.getStatusBarColor())
        assertEquals("a dark colour takes the light text", light, colors.getTextColor())

        val button = MaterialButton(activity).apply { applyButtonColors(colors) }
        assertEquals(light, button.textColors.getColorForState(enabled, 0))
        // An empty state set means not enabled, which picks the disabled text colour.
        assertEquals(color(R.color.hs_beacon_button_disabled_text), button.textColors.getColorForState(intArrayOf(), 0))
        assertEquals(brand, button.backgroundTintList!!.getColorForState(enabled, 0))
        assertEquals(light, button.iconTint.defaultColor)

        // The background is white only so there is a drawable for tintBackground to filter.
        val icon = ImageView(activity).apply { background = ColorDrawable(Color.WHITE); applyImageTint(colors, tintBackground = true) }
        assertEquals(light, ImageViewCompat.getImageTintList(icon)!!.defaultColor)
        assertNotNull("the background is tinted", icon.background.colorFilter)
        // Without tintBackground the image takes the brand colour, not the text colour.
        val plainIcon = ImageView(activity).apply { applyImageTint(colors) }
        assertEquals(brand, ImageViewCompat.getImageTintList(plainIcon)!!.defaultColor)

        assertEquals(brand, ProgressBar(activity).apply { applyProgressTint(colors) }.indeterminateTintList!!.defaultColor)
        assertEquals(light, TextView(activity).apply { applyTextColor(colors) }.currentTextColor)
        // Secondary text on a dark brand colour is white at alpha 180.
        assertEquals(Color.argb(180, 255, 255, 255), TextView(activity).apply { applySecondaryTextColor(colors) }.currentTextColor)
        assertEquals(brand, (View(activity).apply { applyBackgroundColor(colors) }.background as ColorDrawable).color)
        val tabs = TabLayout(activity).apply { applyTabColors(colors) }
        assertEquals(light, tabs.tabTextColors!!.getColorForState(intArrayOf(android.R.attr.state_selected), 0))
        // Unselected tabs use that same alpha-180 white, while the selected tab uses the full
        // light text colour.
        assertEquals(Color.argb(180, 255, 255, 255), tabs.tabTextColors!!.defaultColor)
    }

    @Test
    fun anInvalidConfigTakesTheDefaultAndALightColourTakesTheDarkText() {
        // No valid config is set in this test, so the colour comes from the default primary
        // resource.
        assertEquals(color(R.color.hs_beacon_default_color_primary), colors.getColor())

        // setColor overrides the colour directly, and this yellow is light enough to take the dark
        // text.
        colors.setColor(Color.rgb(240, 250, 20))
        assertEquals(color(R.color.hs_beacon_toolbar_text_dark), colors.getTextColor())
        assertEquals("white is light, black is dark", listOf(false, true), listOf(Color.WHITE, Color.BLACK).map(::isColorDark))
        // From rgb(240, 250, 20), 30 is taken off each channel, giving 210 and 220, and 20 clamps
        // at 0 instead of wrapping.
        assertEquals("each channel darkens by 30, down to 0", Color.rgb(210, 220, 0), colors.getStatusBarColor())
    }

    @Test
    fun anInputFieldTakesTheFocusColourOrItsErrorColours() {
        val field = TextInputLayout(activity)
        // The true argument marks an error, which sets the error stroke and background and a
        // custom end icon.
        field.setInputFieldState(true, colors)
        assertEquals(color(R.color.hs_beacon_input_field_error_activation), field.boxStrokeColor)
        assertEquals(color(R.color.hs_beacon_input_field_error_bg), field.boxBackgroundColor)
        assertEquals(TextInputLayout.END_ICON_CUSTOM, field.endIconMode)

        // Clearing the error brings back the brand stroke, a transparent box and no end icon.
        field.setInputFieldState(false, colors)
        assertEquals(colors.getColor(), field.boxStrokeColor)
        assertEquals(color(R.color.hs_beacon_transparent), field.boxBackgroundColor)
        assertEquals(TextInputLayout.END_ICON_NONE, field.endIconMode)
        // The focused hint keeps the default hint colour rather than the brand colour.
        assertEquals(color(R.color.hs_beacon_default_hint_text), field.hintTextColor!!.getColorForState(focused, 0))
    }
}
