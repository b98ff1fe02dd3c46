/*
 * Applies a pair of enter and exit animations to an activity's pending transition, with the
 * opening and closing pairs mirroring each other.
 */
package presentation.articles

import android.app.Activity
import com.melvinia.beacon.ui.R

object ActivityTransitions {

    fun openTransition(activity: Activity) {
        with(activity) {
            // overridePendingTransition only affects the transition started by the immediately
            // preceding startActivity or finish call.
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.hs_beacon_ask_from_right_in, R.anim.hs_beacon_ask_from_left_out)
        }
    }

    fun closeTransition(activity: Activity) {
        with(activity) {
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.hs_beacon_ask_from_left_in, R.anim.hs_beacon_ask_from_right_out)
        }
    }
}
