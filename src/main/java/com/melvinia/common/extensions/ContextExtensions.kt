/*
 * Shortcuts on Context that read colours, strings, dimensions and drawables from resources by id,
 * each passing the call to ContextCompat, DrawableCompat or the context's resources.
 */
package com.melvinia.common.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

fun Context.color(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)

fun Context.string(@StringRes resId: Int): String = getString(resId)

/**
 * Fills the string's format placeholders with formatArgs, spread back out as varargs.
 */
fun Context.string(@StringRes resId: Int, vararg formatArgs: Any?): String = getString(resId, *formatArgs)

/**
 * requireNotNull turns a missing drawable into an IllegalArgumentException, so callers never
 * handle a null.
 */
fun Context.drawable(@DrawableRes resId: Int): Drawable = requireNotNull(ContextCompat.getDrawable(this, resId))

/**
 * Tints a mutated copy, so other users of the same drawable keep their colour.
 */
fun Context.tintedDrawable(@DrawableRes drawableRes: Int, @ColorInt colorInt: Int): Drawable =
    DrawableCompat.wrap(drawable(drawableRes).mutate()).apply { DrawableCompat.setTint(this, colorInt) }

/**
 * Rounded to whole pixels for sizes; getDimension below keeps the fraction.
 */
fun Context.getDimensionPixelSize(@DimenRes resId: Int): Int = resources.getDimensionPixelSize(resId)

fun Context.getDimension(@DimenRes resId: Int): Float = resources.getDimension(resId)
