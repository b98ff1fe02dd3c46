package com.melvinia.common.coroutines

import com.melvinia.common.lifecycle.Event
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull

class EventFlow<T>() {

    /**
     * Replay of one lets late collectors get the last event; tryEmit never fails here because the
     * extra buffer is unbounded, so events set faster than a collector runs wait for it.
     */
    private val internalEvent = MutableSharedFlow<Event<T>>(replay = 1, extraBufferCapacity = Channel.UNLIMITED, BufferOverflow.SUSPEND)

    constructor(value: T) : this() {
        internalEvent.tryEmit(Event(value))
    }

    /**
     * Reads peek without consuming, so the handled state of the event is untouched.
     */
    var value: T?
        get() = internalEvent.replayCache.lastOrNull()?.peekContent()
        set(value) {
            // The cast is unchecked, so assigning null stores an event wrapping null.
            @Suppress("UNCHECKED_CAST")
            internalEvent.tryEmit(Event(value as T))
        }

    val event: Flow<Event<T>>
        get() = internalEvent.filterNotNull()
}
