package com.melvinia.common.mvi

/**
 * Hears every view state an [MviReducer] pushes.
 */
interface ViewStateObserver<S> {

    /**
     * Receives each state as the reducer pushes it.
     */
    fun onViewStateChanged(viewState: S)
}
