package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable

/**
 * Default implementation of [MviViewStateStore] which stores and restores a view state [S] from a
 * [Bundle] using [Bundle.putParcelable] and [Bundle.get].
 * In order to create multiple instances of [MviViewStateStore] within the same [Bundle],
 * the [savedStateKey] is suffixed with the class id of the class using this class as a delegate.
 */
class DefaultMviViewStateStore<S: Parcelable>(classId: String) : MviViewStateStore<S> {

    /**
     * Two stores share one Bundle only if their classId differs; equal ids overwrite each other's
     * saved state.
     */
    private val savedStateKey: String = "MVI_SAVED_STATE_$classId"

    override fun save(bundle: Bundle, viewState: S) {
        bundle.putParcelable(savedStateKey, viewState)
    }

    override fun restore(bundle: Bundle): S? {
        val viewState = bundle.get(savedStateKey)
        // A missing key or a value of another type yields null instead of throwing.
        return viewState as? S
    }
}
