package app.state

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData

/**
 *
 * A StateReducer is an interface that allows reducing (ActionEvent, ViewState)
 * pairs into possible ViewState changes and ViewEvents that will be dispatched
 * to the UI.
 *
 */
interface StateReducer : EventSource, LifecycleObserver {
    /**
     *
     * This method allows reducing (ActionEvent, ViewState) pairs into possible ViewState
     * changes and ViewEvents that will be dispatched and observed by the UI
     *
     */
    fun reduce(
        action: ViewAction,
        state: ViewState,
    )

    /**
     * StateStore mirrors this stream into its own LiveData and reads getState() once at
     * construction.
     */
    fun subscribeToViewStates(): LiveData<ViewState>

    fun publishState(state: ViewState)

    /**
     * Used as the initial value by StateStore, so it should not return a transient state.
     */
    fun getState(): ViewState

    /**
     *
     * Publishes this ViewState through publishState().
     */
    fun ViewState.publish() = publishState(this)
}
