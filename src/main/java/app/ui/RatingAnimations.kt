package app.ui

import android.view.View
import android.widget.ImageView

/**
 * Hides the view at once, with no fade; it stays transparent until it is faded in or shown.
 */
fun View.hideInstantly() {
  // Alpha is zeroed as well, so the view shows nothing even if its visibility is set back.
  alpha = 0f
  makeInvisible()
}

/**
 * Fades the button in after a short delay and hands its clicks to onClick.
 */
fun ImageView.animateButtonDelayed(onClick: (View) -> Unit) {
  // The delay is the platform short animation time, the same as the fade's default duration.
  fadeIn(startDelay = resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
  setOnClickListener { onClick(it) }
}

/**
 * Fades the thanks in over the view it replaces, after the delay.
 */
fun View.animateThanksIn(hiding: View, invisible: Boolean, delay: Long) = crossFade(hiding, invisible, delay)
