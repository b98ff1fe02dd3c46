package com.melvinia.common.lifecycle

import androidx.lifecycle.LiveData

/**
 * A value that is handled once, such as a one-shot UI event carried by LiveData.
 */
open class Event<out T>(private val content: T) {

    /**
     * Only the first getContentIfNotHandled call sees false; every later call, from any observer,
     * gets null.
     */
    var hasBeenHandled = false
        private set

    /** The content, once; null when it was already handled. */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    /** The content, whether or not it was handled. */
    fun peekContent(): T = content
}

/**
 * Helper method to peek for lastValue of Event.
 */
fun <T, R : Event<out T>> LiveData<R>.peekContent(): T? = this.value?.peekContent()
