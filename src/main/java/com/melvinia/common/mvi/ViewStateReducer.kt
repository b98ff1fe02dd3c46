package com.melvinia.common.mvi

import android.os.Parcelable
import androidx.lifecycle.LiveData

/**
 * Enforces the implementation of an MVI UI reducer for both state and events
 */
interface ViewStateReducer<A, S : Parcelable, E> : ViewEventReducer<E> {

    /**
     * See [postState] for documentation
     */
    val initialState: S

    /**
     * Return the last state that was kept. If no state has been sent, this value would be the same as [initialState].
     * To overwrite the [lastViewState], use [postState]. This value is passed along on [onSaveViewState]
     */
    val lastViewState: S

    /**
     * Subscribes to the produced state by this [ViewStateReducer]
     * @return [LiveData] object representing the [MviViewState]
     */
    fun subscribeToViewStates(): LiveData<MviViewState<S>>

    /**
     * Method invoked whenever an [Action] and the [previousState] are received to be operated on and return
     * a new UI state by reduction
     * @param action The action that was just created and must be reduced
     * @param previousState The previous view state in order to create a new one
     */
    fun reduce(
        action: A,
        previousState: S
    )

    /**
     * Posts the receiver as a new view state of type [S]. Will cause for downstream LiveData observers to be notified
     * of a new state
     * @param updateUi Optional parameter to determine if the UI needs to update with this new [S]. Defaults to true
     */
    fun S.postState(
        updateUi: Boolean = true
    ) = pushState(this, updateUi)

    /**
     * Pushes a [viewState] coming from [Reduce]. Should not be accessed from outside. Made public for the sake of
     * delegation
     * @param viewState The view state to publish
     * @param updateUi Whether the UI should have access to update itself with this [viewState]
     */
    fun pushState(
        viewState: S,
        updateUi: Boolean = true
    )

    /**
     * Callback triggered when the underlying View implementation (Activity, Fragment, etc.) is being asked to save it's
     * state. The [lastViewState] is passed along to hold on to the view state while the view is recycled
     */
    fun onSaveViewState(): S = lastViewState

    /**
     * Callback triggered when the underlying View implementation (Activity, Fragment, etc.) is being asked to restore
     * it's state. The [viewState] is the recycled [lastViewState] that came from [onSaveViewState]
     */
    fun onRestoreViewState(viewState: S) {
        // Republishes the restored state through postState with updateUi left at true, so
        // observers redraw from it and it becomes the new lastViewState that the next
        // onSaveViewState returns.
        viewState.postState()
    }
}
