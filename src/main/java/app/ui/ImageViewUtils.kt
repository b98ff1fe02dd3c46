/*
 * Puts drawables into an ImageView in three ways: a tinted resource, a looping animated vector, or
 * a remote image loaded with Glide. The looping vector restarts itself from an end callback, so
 * stopAnimatedImage has to remove that callback before it can stop the loop.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.melvinia.beacon.ui.R

fun ImageView.setTintedImage(resId: Int, color: Int) {
  // If the resource yields no drawable, the current image is left unchanged.
  AppCompatResources.getDrawable(context, resId)?.let {
    it.tintDrawable(color)
    setImageDrawable(it)
  }
}

fun ImageView.setAnimatedVector(resId: Int, animated: Boolean) {
  val animatedVector = AnimatedVectorDrawableCompat.create(context, resId)
  if (animatedVector != null && animated) {
    // Restart the animation each time it finishes
    animatedVector.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
      override fun onAnimationEnd(drawable: Drawable?) {
        // post puts the restart on the view's message queue, so it runs after this end callback
        // returns.
        post { animatedVector.start() }
      }
    })
  }
  // A null result clears the image, and start() is then skipped.
  setImageDrawable(animatedVector)
  animatedVector?.start()
}

fun ImageView.loadImageInto(imageUrl: String, target: DrawableImageViewTarget) {
  // The image goes into the given target rather than this view. The placeholder colour shows until
  // the centre-cropped image arrives, with no fade.
  Glide.with(context)
    .load(imageUrl)
    .placeholder(R.color.hs_beacon_white)
    .dontAnimate()
    .apply(RequestOptions().centerCrop())
    .into(target)
}

fun ImageView.stopAnimatedImage(hideView: Boolean) {
  (drawable as? AnimatedVectorDrawableCompat)?.run {
    setCallback(null)
    // The restart callback would start it again at the end that stop() fires.
    clearAnimationCallbacks()
    stop()
  }
  if (hideView) hide()
}
