/*
 * Adapts Glide's request listener to plain lambdas: onCreated runs once during construction,
 * onSuccess when a resource is ready and the optional onFailure when loading fails.
 */
package app.ui

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class CallbackRequestListener<T>(
        private val onSuccess: () -> Unit,
        private val onFailure: (() -> Unit)? = null,
        onCreated: (() -> Unit)? = null) : RequestListener<T> {

    init {
        onCreated?.invoke()
    }

    override fun onResourceReady(resource: T?, model: Any?, target: Target<T>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        onSuccess()
        // Returning false leaves Glide to deliver the resource or error to its target as usual.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?,
                              isFirstResource: Boolean): Boolean {
        onFailure?.invoke()
        return false
    }
}
