/*
 * Tints each menu icon, mutating it first so other drawables sharing its state stay untinted.
 */
package app.ui

import android.view.Menu

fun Menu.tintMenuIcons(color: Int) {
  for (i in 0 until size()) {
    getItem(i).icon?.run {
      mutate()
      tintDrawable(color)
    }
  }
}
