package com.melvinia.beacon.internal.presentation.common

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import app.ui.CallbackRequestListener
import app.ui.StrippedQueryGlideUrl
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable

/**
 * Loads a chat picture into its view. With the start, success and error callbacks: `a` loads the
 * address as it is, `b` caches it without its query (signed download addresses change it). With
 * only a success callback: `a` plays an animated picture, `b` shows a still one.
 */
internal class e_2(private val imageView: ImageView) {

    fun a(url: String, onSuccess: () -> Unit, onError: () -> Unit, onStart: () -> Unit) = load(url, onSuccess, onError, onStart)

    fun b(url: String, onSuccess: () -> Unit, onError: () -> Unit, onStart: () -> Unit) =
        load(StrippedQueryGlideUrl(url), onSuccess, onError, onStart)

    fun a(url: String, onSuccess: () -> Unit) = animated(url, onSuccess)

    fun a(uri: Uri, onSuccess: () -> Unit) = animated(uri, onSuccess)

    fun b(url: String, onSuccess: () -> Unit) = load(url, onSuccess)

    fun b(uri: Uri, onSuccess: () -> Unit) = load(uri, onSuccess)

    private fun load(model: Any, onSuccess: () -> Unit, onError: (() -> Unit)? = null, onStart: (() -> Unit)? = null) {
        Glide.with(imageView).load(model).listener(CallbackRequestListener<Drawable>(onSuccess, onError, onStart)).into(imageView)
    }

    private fun animated(model: Any, onSuccess: () -> Unit) {
        Glide.with(imageView).asGif().load(model).listener(CallbackRequestListener<GifDrawable>(onSuccess)).into(imageView)
    }
}
