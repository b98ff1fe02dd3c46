package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.melvinia.common.lifecycle.Event

/**
 * What an [MviView] needs from its view model: the states and events to observe, and the way in
 * for actions and saved state.
 */
interface ViewModelContract<A : Any, S : Parcelable, E : Any> {

    val viewStates: LiveData<MviViewState<S>>

    /**
     * Events are wrapped so each is handled once, even when LiveData redelivers its last value to
     * a new observer.
     */
    val viewEvents: LiveData<Event<E>>

    fun interpret(action: A)

    fun saveViewState(bundle: Bundle)

    fun restoreViewState(bundle: Bundle)

    fun bindLifecycleOwner(lifecycleOwner: LifecycleOwner)
}
