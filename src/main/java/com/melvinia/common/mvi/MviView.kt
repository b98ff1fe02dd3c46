package com.melvinia.common.mvi

import android.os.Parcelable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.melvinia.common.lifecycle.EventObserver

/**
 * Interface which allows binding to an instance of an [MviReducer].
 */
interface MviView<A : Any, S : Parcelable, E : Any> {
    val viewModel: MviViewModel<A, S, E>

    /**
     * Binds the view to the [lifecycleOwner].
     * This calls [MviViewModel.bindLifecycleOwner], which registers the [MviReducer] as a lifecycle observer.
     * Afterwards it observes the [MviViewState]s and [Event]s.
     */
    fun bindLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        // The reducer must observe the lifecycle before the streams are observed.
        viewModel.bindLifecycleOwner(lifecycleOwner)

        // Observe state changes
        viewModel.viewStates.observe(lifecycleOwner, object : Observer<MviViewState<S>> {
            // Every state passes through here, but only those with updateUi set are drawn.
            override fun onChanged(immutableViewState: MviViewState<S>) {
                // [updateUi] This will be used to skip/observe the [ViewState] render
                if (immutableViewState.updateUi) {
                    // A state pushed with updateUi false changes the stored state without
                    // redrawing.
                    render(immutableViewState.viewState)
                }
            }
        })

        // Observe events
        viewModel.viewEvents.observe(lifecycleOwner, EventObserver { event ->
            reactTo(event)
        })
    }

    /**
     * Sets up the view based on the passed in [state].
     */
    fun render(state: S)

    /**
     * Works of the event and handles it in the [MviView].
     * Could mean taking an action on event types such as scrolling to a position, popping back etc.
     * An example of this would be: Events leading to a navigation sequence.
     */
    fun reactTo(event: E)
}
