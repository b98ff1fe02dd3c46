package app.state

import com.melvinia.common.lifecycle.SingleLiveEvent

/**
 *
 * An EventSource can be used to dispatch Events and subscribe
 * to events that were dispatched to it.
 */
interface EventSource {
    /**
     *
     * The dispatchEvent() method will send a ViewEvent to the Store,
     *  so that we can process that Event and possibly show it in the UI.
     *  @param event ViewEvent that will be published into the Event stream
     */
    fun dispatchEvent(event: ViewEvent)

    /**
     *
     * The subscribeToEvents() method will return a LiveData
     * object on which an Observer can be used to subscribe and
     * listen to the incoming Events, and possibly display them in the UI.
     *
     * @returns A SingleLiveEvent that is subscribed to the
     * Events that have been dispatched to the Store
     */
    fun subscribeToEvents(): SingleLiveEvent<ViewEvent>

    /**
     *
     * Dispatches this ViewEvent through dispatchEvent().
     */
    fun ViewEvent.dispatch() = dispatchEvent(this)
}
