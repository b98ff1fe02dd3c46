/*
 * A state store with empty LiveData streams that ignores dispatched actions and lifecycle binding,
 * so this class itself produces no states or events.
 */
package app.state

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.common.lifecycle.Event

internal class FakeStateStore : BaseStateStore() {
    override val viewStates = MediatorLiveData<ViewState>()
    override val events = MediatorLiveData<Event<ViewEvent>>()

    override fun dispatch(action: ViewAction) {
        // no-op
    }

    override fun bindLifecycle(lifecycleOwner: LifecycleOwner) {
        // no-op
    }
}
