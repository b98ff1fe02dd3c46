package com.melvinia.beacon.internal.presentation.common.widget

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads the images of rendered HTML through Glide; each shows once loaded, at its own size.
 */
class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        // Html needs a drawable at once. This one has no levels and empty bounds, so it shows
        // nothing until loaded.
        val drawable = LevelListDrawable()
        Glide.with(textView).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                drawable.addLevel(1, 1, resource)
                // Without bounds, the drawable would keep a size of zero and draw nothing.
                drawable.setBounds(0, 0, resource.intrinsicWidth, resource.intrinsicHeight)
                // Level 1 selects the loaded picture added above.
                drawable.level = 1
                // Setting the text again lays it out with the image's size.
                textView.text = textView.text
            }

            // Nothing to release; the drawable keeps its picture.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        return drawable
    }
}
