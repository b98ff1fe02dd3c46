/*
 * Checks that StateStore passes dispatched actions to a reducer and relays what the reducer
 * publishes and dispatches through its LiveData. For Load, this reducer publishes Loaded and
 * dispatches one event. For any other action it publishes a Failure that wraps SDKInitException.
 */
package app.state

import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.common.lifecycle.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateStoreTest {
    private object Load : ViewAction
    private object Fail : ViewAction
    private object Loaded : ViewEvent

    private class Reducer : BaseBeaconViewStateReducer() {
        override fun reduce(action: ViewAction, state: ViewState) = when (action) {
            Load -> {
                ViewState.Loaded.publish()
                Loaded.dispatch()
            }
            else -> ViewState.Failure(SDKInitException()).publish()
        }
    }

    @Test
    fun actionsReachTheReducerAndItsStatesAndEventsReachObservers() {
        val store = StateStore(Reducer())
        val states = mutableListOf<ViewState>()
        val events = mutableListOf<Event<ViewEvent>>()
        store.viewStates.observeForever { states.add(it) }
        store.events.observeForever { events.add(it) }
        store.dispatch(Load)
        // Observers get Idle first, as the store's starting state, and then Loaded.
        assertEquals(listOf(ViewState.Idle, ViewState.Loaded), states)
        // The event arrives wrapped, and its first read gives back the same object.
        assertSame(Loaded, events.single().getContentIfNotHandled())
        try {
            store.dispatch(Fail)
            throw AssertionError("an SDK init failure is thrown")
        } catch (e: SDKInitException) {
            // A failure carrying SDKInitException is rethrown from dispatch. Loaded stays the
            // current value.
            assertEquals(ViewState.Loaded, store.viewStates.value)
        }
    }
}
