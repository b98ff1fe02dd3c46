package app.state

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.common.lifecycle.Event

/**
 *
 * A StateStore allows a reducer to return the result of a Reaction
 * or UserInteraction to the Event and ViewState LiveData streams,
 * which can be dispatched into the UI and observed.
 *
 */
class StateStore(
    private val reducer: StateReducer
) : BaseStateStore() {
    override val viewStates = MediatorLiveData<ViewState>()
    override val events = MediatorLiveData<Event<ViewEvent>>()

    /**
     * The initial value is set before sources are added, so dispatch() can read a non-null state.
     */
    init {
        viewStates.value = reducer.getState()
        viewStates.addSource(reducer.subscribeToViewStates(), ::applyViewState)
        events.addSource(reducer.subscribeToEvents().event, ::applyEvent)
    }

    override fun bindLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }

    private fun applyEvent(event: Event<ViewEvent>) {
        events.value = event
    }

    private fun applyViewState(viewState: ViewState) {
        // An SDK init failure is rethrown instead of published, so it surfaces as a crash rather
        // than a UI state.
        if (viewState is ViewState.Failure && viewState.isSdkInitError) throw viewState.exception
        viewStates.value = viewState
    }

    override fun dispatch(action: ViewAction) {
        // Reduces against the last published state; this relies on the init block having set a
        // value.
        reducer.reduce(action, viewStates.value!!)
    }
}
