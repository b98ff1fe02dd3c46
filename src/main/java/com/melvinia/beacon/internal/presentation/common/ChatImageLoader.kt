package com.melvinia.beacon.internal.presentation.common

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import app.ui.CallbackRequestListener
import app.ui.StrippedQueryGlideUrl
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable

/**
 * Loads a chat picture into its view. With the start, success and error callbacks: [loadImage]
 * loads the address as it is, [loadImageIgnoringQuery] caches it without its query (signed
 * download addresses change it). With only a success callback: [loadAnimated] plays an animated
 * picture, [loadStill] shows a still one.
 */
internal class ChatImageLoader(private val imageView: ImageView) {

    /**
     * Glide.with(imageView) ties the request to the view's lifecycle. Each load into the view
     * replaces the request before it.
     */
    fun loadImage(url: String, onSuccess: () -> Unit, onError: () -> Unit, onStart: () -> Unit) = load(url, onSuccess, onError, onStart)

    /**
     * Addresses that differ only in their query share one cache entry.
     */
    fun loadImageIgnoringQuery(url: String, onSuccess: () -> Unit, onError: () -> Unit, onStart: () -> Unit) =
        load(StrippedQueryGlideUrl(url), onSuccess, onError, onStart)

    /**
     * asGif decodes only animated GIFs; other pictures end the request as failed.
     */
    fun loadAnimated(url: String, onSuccess: () -> Unit) = animated(url, onSuccess)

    fun loadAnimated(uri: Uri, onSuccess: () -> Unit) = animated(uri, onSuccess)

    fun loadStill(url: String, onSuccess: () -> Unit) = load(url, onSuccess)

    /**
     * No error or start callback, only success.
     */
    fun loadStill(uri: Uri, onSuccess: () -> Unit) = load(uri, onSuccess)

    /**
     * onError and onStart stay null unless given; only the callbacks passed in are called.
     */
    private fun load(model: Any, onSuccess: () -> Unit, onError: (() -> Unit)? = null, onStart: (() -> Unit)? = null) {
        Glide.with(imageView).load(model).listener(CallbackRequestListener<Drawable>(onSuccess, onError, onStart)).into(imageView)
    }

    private fun animated(model: Any, onSuccess: () -> Unit) {
        Glide.with(imageView).asGif().load(model).listener(CallbackRequestListener<GifDrawable>(onSuccess)).into(imageView)
    }
}
