package com.melvinia.common.lifecycle

import androidx.lifecycle.Observer

/**
 * Observes events, calling [onEventUnhandledContent] only for those not yet handled.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    /**
     * A null event, or one already handled, does nothing.
     */
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
