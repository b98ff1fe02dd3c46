/*
 * Checks that EscalationBottomSheet shows its titles and card texts, tints the talk icon with the
 * text colour and reports each way of closing through its callbacks. present() hands over three
 * callbacks (search, talk and dismiss) that append to calls, then idles the main looper so the
 * dialog is shown. The list of calls gives the order of the callbacks.
 */
package app.ui.escalation

import android.app.Activity
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.ImageViewCompat
import app.ui.BeaconColors
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EscalationBottomSheetTest : KoinComponent {
    private val colors: BeaconColors by inject()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    /**
     * The sheet is built once per test against the set-up activity, so each test presents it
     * fresh.
     */
    private val sheet = EscalationBottomSheet(activity)

    private fun present() {
        sheet.present({ calls += "search" }, { calls += "talk" }, { calls += "dismiss" })
        // Idling lets the posted show work run before the views are queried.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Views are looked up on the sheet itself, and the !! fails the test if an id is absent.
     */
    private fun text(id: Int) = sheet.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun showsItsTextsAndATappedCardRunsItsCallbackAndCloses() {
        present()

        assertTrue(sheet.isShowing)
        assertEquals(
            listOf("What next?", "Keep searching", "Browse our help docs for an answer to your question",
                "Talk to us", "Talk with a friendly member of our support team", "Thanks for the feedback"),
            listOf(R.id.escalationTitle, R.id.escalationCardSearchTitle, R.id.escalationCardSearchMessage,
                R.id.escalationCardTalkTitle, R.id.escalationCardTalkMessage, R.id.hs_beacon_feedbackText).map(::text)
        )
        val icon = sheet.findViewById<ImageView>(R.id.escalationTalkIcon)!!
        // The talk icon is tinted with the toolbar text colour, not the brand colour.
        assertEquals(colors.getTextColor(), ImageViewCompat.getImageTintList(icon)!!.defaultColor)

        // Tapping a card runs its callback and then closes the sheet, and closing reports dismiss.
        sheet.findViewById<CardView>(R.id.escalationCardTalk)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sheet.isShowing)
        // The order is talk first, then dismiss.
        assertEquals(listOf("talk", "dismiss"), calls)
    }

    @Test
    fun aBackPressReportsOneDismiss() {
        present()
        // A back press runs only the dismiss callback, once.
        sheet.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(sheet.isShowing)
        assertEquals(listOf("dismiss"), calls)
    }
}
