package app.state

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.melvinia.common.lifecycle.Event

/**
 * What a screen holds: its states and events, and the way to hand actions to its reducer.
 */
abstract class BaseStateStore {
    abstract val viewStates: LiveData<ViewState>
    abstract val events: LiveData<Event<ViewEvent>>

    /**
     * Results arrive through viewStates and events, not as a return value.
     */
    abstract fun dispatch(action: ViewAction)

    abstract fun bindLifecycle(lifecycleOwner: LifecycleOwner)
}
