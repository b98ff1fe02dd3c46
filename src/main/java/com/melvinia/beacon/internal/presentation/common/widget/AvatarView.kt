/*
 * A round avatar built as a FrameLayout with an oval background in the primary colour. It holds an
 * initials TextView with an ImageView layered on top. Each render sets the initials again, then
 * either clears the picture or has Glide load it circle-cropped. While the ImageView is empty or
 * still loading, the initials underneath show through.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.melvinia.beacon.ui.R

/**
 * A round avatar: the person's picture over their initials, which show while it loads or when
 * there is none.
 */
class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * White text is centred over the oval's colour.
     */
    private val initialsView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }
    private val imageView = ImageView(context)

    /**
     * The order of addView matters: the ImageView is added second, so it draws above the initials
     * and covers them only once it has a picture.
     */
    init {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary))
        }
        addView(initialsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setAvatarElevation(elevationPx: Int) {
        elevation = elevationPx.toFloat()
    }

    /**
     * Passing no address clears any earlier picture, leaving only the initials.
     */
    fun renderInitials(initials: String?) = renderAvatarOrInitials(null, initials)

    fun renderAvatarOrInitials(avatarUrl: String?, initials: String?) {
        initialsView.text = initials
        // Clearing the drawable keeps a picture from an earlier call from staying over the new
        // person's initials.
        if (avatarUrl.isNullOrBlank()) {
            imageView.setImageDrawable(null)
        } else {
            // circleCrop gives the picture the same round shape as the oval background.
            Glide.with(this).load(avatarUrl).circleCrop().into(imageView)
        }
    }
}
