package com.melvinia.common.mvi

import androidx.lifecycle.LiveData
import com.melvinia.common.lifecycle.Event
import kotlinx.coroutines.CoroutineScope

/**
 * See docs for [ViewStateReducer]
 */
interface ViewEventReducer<E> {

    /**
     * See [pushEvent] for documentation
     */
    fun subscribeToEvents(): LiveData<Event<E>>

    /**
     * Tells whatever is observing the events provided by this [ViewStateReducer] that the receiver event has been
     * created
     */
    fun E.postEvent() = pushEvent(this)

    /**
     * Pushes a [viewEvent] coming from [Reduce]. Should not be accessed from outside. Made public for the sake of
     * delegation
     * @param viewEvent The view event to publish
     * @param coroutineScope An optional [CoroutineScope] to use when doing something with the event
     */
    fun pushEvent(viewEvent: E, coroutineScope: CoroutineScope? = null)
}
