/*
 * Animation, visibility, keyboard and unit helpers for Views. Fades run through
 * ViewPropertyAnimator and use the system short animation time unless a duration is given. Their
 * listeners call show, hide or makeInvisible on both end and cancel, so the view reaches its final
 * visibility even when the animation is interrupted. show also resets alpha to 1, which undoes the
 * alpha 0 that a fade-out leaves behind.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.inputmethod.InputMethodManager
import com.google.android.material.snackbar.Snackbar

fun View.crossFade(hiding: View, invisible: Boolean, delay: Long) {
  // Both views share this delay and duration, so the two fades run in step.
  val shortAnimTime = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

  //Fade in this view
  alpha = 0f
  visibility = View.VISIBLE
  // A view's animate() returns the same animator each time, so clearing the listener stops a
  // listener left by an earlier fade from hiding this view.
  animate().alpha(1f).setStartDelay(delay).setDuration(shortAnimTime).setListener(null)

  // Fade out hiding view
  val hideView = {
    if (invisible) {
      hiding.makeInvisible()
    } else {
      hiding.hide()
    }
  }

  hiding.animate()
    .alpha(0f)
    .setStartDelay(delay)
    .setDuration(shortAnimTime)
    .setListener(object : AnimatorListenerAdapter() {
      override fun onAnimationCancel(animation: Animator) {
        hideView()
      }

      override fun onAnimationEnd(animation: Animator) {
        hideView()
      }
    })
}

fun View.fadeIn(visible: Boolean = true, duration: Long? = null, startDelay: Long = 0, translationY: Float = 0f) {
  if (visible) {
    val shortAnimTime = duration ?: context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    alpha = 0f
    visibility = View.VISIBLE
    if (translationY != 0f) {
      // For example, translationY 50 shifts the view 50 px down, and translationYBy(-50) then
      // slides it back to its original place.
      y += translationY
    }
    // The first setListener(null) is replaced at once by the listener that follows it.
    animate().alpha(1f).setStartDelay(startDelay).translationYBy(-translationY).setDuration(shortAnimTime).setListener(null)
      .setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) {
          show()
        }

        override fun onAnimationEnd(animation: Animator) {
          show()
        }
      })
  } else {
    hide()
  }
}

fun isColorDark(color: Int): Boolean {
  // Weighted brightness of the colour channels, rounded
  return Math.rint((Color.red(color) * 219.0 + Color.green(color) * 522.0 + Color.blue(color) * 49.0) / 1000.0) < 138.0
}

fun View.fadeOut(duration: Long? = null, startDelay: Long = 0, hideAfter: Boolean = false, onEnd: (() -> Unit)? = null): ViewPropertyAnimator? {
  val shortAnimTime = duration ?: context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
  // A GONE view is not animated and null is returned, so onEnd is not called either.
  if (visibility == View.GONE) return null

  // Setting alpha to 1 first means the fade always runs from fully opaque to 0.
  alpha = 1f
  val hideView = {
    onEnd?.invoke()
    if (hideAfter) {
      makeInvisible()
    } else {
      hide()
    }
  }
  return animate()
    .setStartDelay(startDelay)
    .alpha(0f)
    .setDuration(shortAnimTime)
    .setListener(object : AnimatorListenerAdapter() {
      override fun onAnimationCancel(animation: Animator) {
        hideView()
      }

      override fun onAnimationEnd(animation: Animator) {
        hideView()
      }
    })
}

fun View.hide() {
  visibility = View.GONE
}

fun View.makeOpaque() {
  alpha = 1f
}

fun View.makeInvisible() {
  visibility = View.INVISIBLE
}


fun View.setVisible(visible: Boolean) {
  if (visible) show() else hide()
}

fun View.show() {
  visibility = View.VISIBLE
  makeOpaque()
}

fun View.hideKeyboard() {
  val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.hideSoftInputFromWindow(windowToken, 0)
}

fun View.showKeyboard() {
  val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.throttledClick(intervalMillis: Long = 1000, action: (view: View) -> Unit) {
  // One throttle is created per call and shared by every click on this listener.
  val throttler = Throttle(intervalMillis)
  setOnClickListener {
    throttler.runThrottled {
      action(this)
    }
  }
}

fun View.showSnackbar(message: String, duration: Int = Snackbar.LENGTH_LONG) {
  val snackbar = Snackbar.make(this, message, duration)
  snackbar.show()
}

fun Int.dpToPx(): Int {
  // This uses the system display density, not the view's context, and toInt truncates. For
  // example, 3 dp at density 2.625 gives 7.875, which becomes 7 px.
  val px = this * Resources.getSystem().displayMetrics.density
  return px.toInt()
}

fun Int.pxToDp(): Int {
  val dp = this / Resources.getSystem().displayMetrics.density
  return dp.toInt()
}

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
  // Arguments are in dp and converted to px. A null argument keeps that side's margin, and other
  // layout params types are left unchanged.
  if (layoutParams is ViewGroup.MarginLayoutParams) {
    val lp = layoutParams as ViewGroup.MarginLayoutParams
    if (left != null) {
      lp.leftMargin = left.dpToPx()
    }
    if (top != null) {
      lp.topMargin = top.dpToPx()
    }
    if (right != null) {
      lp.rightMargin = right.dpToPx()
    }
    if (bottom != null) {
      lp.bottomMargin = bottom.dpToPx()
    }
  }
}
