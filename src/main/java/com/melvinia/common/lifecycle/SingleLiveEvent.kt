/*
 * Wraps each value in a new Event and stores it in a MutableLiveData that is exposed read-only as
 * event.
 */
package com.melvinia.common.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Holds values wrapped in an [Event] and exposes them through [event].
 */
@Deprecated(
    message = "Use EventFlow instead and `EventFlow.event.asLiveData() to replicate same behaviour",
    replaceWith = ReplaceWith("EventFlow", "com.melvinia.common.coroutines.EventFlow")
)
class SingleLiveEvent<T> {

    private val internalEvent = MutableLiveData<Event<T>>()
    val event: LiveData<Event<T>> get() = internalEvent

    constructor()

    constructor(value: T) {
        internalEvent.value = Event(value)
    }

    /**
     * Callable from any thread, with delivery posted to the main thread later; setValue must run
     * on the main thread.
     */
    fun postValue(value: T) {
        internalEvent.postValue(Event(value))
    }

    fun setValue(value: T) {
        internalEvent.value = Event(value)
    }

    fun getValue(): T? {
        return internalEvent.value?.peekContent()
    }
}
