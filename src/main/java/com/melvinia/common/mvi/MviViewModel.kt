package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvinia.common.lifecycle.Event

/**
 * Accepts an instance of an [MviReducer]. Will handle the interpretation
 * of view states through the reducer used through it.
 *
 * Converts between [MviReducer] [LiveData] types to [MviView] expected ones.
 */
open class MviViewModel<A : Any, S : Parcelable, E : Any>(
    private val reducer: MviReducer<A, S, E>
) : ViewModel(), ViewModelContract<A, S, E> {
    override val viewStates: MediatorLiveData<MviViewState<S>> = MediatorLiveData()
    override val viewEvents: MediatorLiveData<Event<E>> = MediatorLiveData()

    init {
        // Pass the [viewModelScope] to the reducer
        reducer.setViewModelScope(viewModelScope)

        // Initial ViewState value
        viewStates.value = MviViewState(reducer.initialState)

        viewStates.addSource(reducer.subscribeToViewStates()) { state ->
            viewStates.value = state
        }
        viewEvents.addSource(reducer.subscribeToEvents()) { event ->
            val content = event.peekContent()
            if (content is MviError) {
                // A rethrown error escapes on the LiveData dispatch and is never forwarded to the
                // view.
                if (content.shouldRethrow()) {
                    throw content.exception
                }
            }
            viewEvents.value = event
        }
    }

    override fun interpret(action: A) {
        val currentViewState = viewStates.value?.viewState
        // Relies on the seeded initial value; the view state is never null after init.
        reducer.reduce(action, currentViewState!!)
    }

    override fun saveViewState(bundle: Bundle) {
        reducer.saveViewState(bundle)
    }

    override fun restoreViewState(bundle: Bundle) {
        reducer.restoreViewState(bundle)
    }

    override fun bindLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }
}
