package com.melvinia.common.mvi

import android.os.Parcelable

/**
 * ViewState model that encapsulates the state to be posted, and whether the UI needs to reflect the changes made
 * to the [viewState]
 * @param viewState The [Parcelable] view state
 * @param updateUi Whether the UI needs to be updated with this new [viewState], defaults to true
 */
data class MviViewState<S : Parcelable>(
    val viewState: S,
    val updateUi: Boolean = true
)
