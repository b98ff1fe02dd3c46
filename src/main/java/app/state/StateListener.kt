package app.state

/**
 *
 * A StateListener is an interface that allows observing view states
 * and view event changes.
 *
 */
interface StateListener {
    /**
     * Both callbacks default to doing nothing, so implementers override only what they need.
     */
    fun onState(
        state: ViewState,
    ) = Unit

    fun onEvent(
        event: ViewEvent,
    ) = Unit
}
