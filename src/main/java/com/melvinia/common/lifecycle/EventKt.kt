@file:JvmName("EventKt")

package com.melvinia.common.lifecycle

import androidx.lifecycle.LiveData

/**
 * Helper method to peek for lastValue of Event.
 */
fun <T, R : Event<out T>> LiveData<R>.peekContent(): T? = this.value?.peekContent()
