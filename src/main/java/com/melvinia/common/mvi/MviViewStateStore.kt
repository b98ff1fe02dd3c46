package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable

/**
 * Saves a view state [S] into a [Bundle] and restores it from there.
 */
interface MviViewStateStore<S : Parcelable> {

    fun save(bundle: Bundle, viewState: S)

    /**
     * May give null, and callers must handle having no restored state.
     */
    fun restore(bundle: Bundle): S?
}
