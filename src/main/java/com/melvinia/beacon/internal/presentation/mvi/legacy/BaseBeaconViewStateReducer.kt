/*
 * Keeps the latest view state in a MutableLiveData and one-off view events in a SingleLiveEvent,
 * and hands both to observers; publishState and dispatchEvent set values directly, while
 * postViewState and postViewEvent queue them for the main thread.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.lifecycle.SingleLiveEvent
import app.state.StateReducer
import app.state.ViewEvent
import app.state.ViewState

/**
 * A [StateReducer] implementation that is also aware of the Android lifecycle.
 */
abstract class BaseBeaconViewStateReducer : StateReducer, DefaultLifecycleObserver {

    private val viewStates = MutableLiveData<ViewState>()
    private val viewEvents = SingleLiveEvent<ViewEvent>()

    override fun getState(): ViewState = ViewState.Idle

    fun getCurrentViewState(): ViewState {
        // Until a state has been set or applied, this falls back to getState, which returns Idle.
        return viewStates.value ?: getState()
    }

    override fun dispatchEvent(viewEvent: ViewEvent) {
        viewEvents.setValue(viewEvent)
    }

    override fun publishState(viewState: ViewState) {
        viewStates.value = viewState
    }

    override fun subscribeToViewStates(): MutableLiveData<ViewState> = viewStates

    fun postViewEvent(viewEvent: ViewEvent) {
        viewEvents.postValue(viewEvent)
    }

    fun postViewState(viewState: ViewState) {
        // postValue applies later on the main thread, so getCurrentViewState may still return the
        // previous state right after this call.
        viewStates.postValue(viewState)
    }

    override fun subscribeToEvents(): SingleLiveEvent<ViewEvent> = viewEvents
}
