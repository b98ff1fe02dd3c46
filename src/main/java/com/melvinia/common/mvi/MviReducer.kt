/*
 * MviReducer keeps the current view state in a MutableStateFlow and one-off events in an
 * EventFlow, and exposes both as LiveData for MviViewModel to forward to the view. Subclasses
 * publish through postState/pushState and postEvent/pushEvent. Events and runAsync launch on
 * viewModelScope by default, so setViewModelScope must run first; MviViewModel calls it in its
 * init block. Saving and restoring go through the given MviViewStateStore, or a
 * DefaultMviViewStateStore keyed by the class's simple name.
 */
package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.melvinia.common.coroutines.AppCoroutineScope
import com.melvinia.common.coroutines.EventFlow
import com.melvinia.common.lifecycle.Event
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Superclass for a [ViewState] reducer.
 *
 * @param coroutineConfig Configuration of the internal reducer representation of a [CoroutineScope]
 * @param viewStateStore Optional [MviViewStateStore] used for storing and restoring [S]
 */
abstract class MviReducer<A : Any, S : Parcelable, E : Any>(
    coroutineConfig: MviCoroutineConfig,
    viewStateStore: MviViewStateStore<S>? = null
) : ViewStateReducer<A, S, E>, DefaultLifecycleObserver {

    /**
     * Name of this reducer, passed to the [MviCoroutineExceptionHandler].
     */
    abstract val reducerName: String

    /**
     * Reading this before setViewModelScope throws UninitializedPropertyAccessException, and
     * pushEvent and runAsync read it whenever no scope is passed.
     */
    lateinit var viewModelScope: CoroutineScope
    private var viewStateObserver: ViewStateObserver<S>? = null
    /**
     * Wraps the optional config handler as a coroutine context element, so each uncaught exception
     * is forwarded along with reducerName; this is null when the config has no handler.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler? =
        coroutineConfig.coroutineExceptionHandler?.let {
            object :
                AbstractCoroutineContextElement(key = CoroutineExceptionHandler),
                CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    it.handleException(
                        reducerName,
                        context,
                        exception
                    )
                }
            }
        }

    /**
     * Built on first save or restore; for a subclass named LoginReducer the default key becomes
     * "MVI_SAVED_STATE_LoginReducer".
     */
    private val mviViewStateStore: MviViewStateStore<S> by lazy {
        viewStateStore ?: DefaultMviViewStateStore(classId = javaClass.simpleName)
    }

    var appCoroutineScope: AppCoroutineScope = coroutineConfig.appCoroutineScope

    /**
     * Lazy so initialState is first read after subclass construction, not from this
     * superclass's constructor.
     */
    private val stateStream: MutableStateFlow<MviViewState<S>> by lazy {
        MutableStateFlow(MviViewState(initialState))
    }

    private val stateStreamLiveData: LiveData<MviViewState<S>> by lazy {
        stateStream.asLiveData()
    }

    private val eventStream: EventFlow<E> = EventFlow()
    private val eventStreamLiveData: LiveData<Event<E>> = eventStream.event.asLiveData()

    override fun subscribeToViewStates(): LiveData<MviViewState<S>> = stateStreamLiveData

    fun setViewStateObserver(observer: ViewStateObserver<S>?) {
        this.viewStateObserver = observer
    }

    override fun subscribeToEvents(): LiveData<Event<E>> = eventStreamLiveData

    /**
     * A StateFlow's replayCache holds just its current value, so last() reads the current state;
     * the first read creates the flow from initialState.
     */
    override val lastViewState: S get() = stateStream.replayCache.last().viewState

    /**
     * The observer hears every pushed state, even before the flow holds it. The new value does not
     * depend on cur, so the loop only repeats when another thread changes the value between the
     * read and compareAndSet.
     */
    override fun pushState(viewState: S, updateUi: Boolean) {
        viewStateObserver?.onViewStateChanged(viewState)
        while (true) {
            val cur: MviViewState<S> = stateStream.value
            val upd: MviViewState<S> = MviViewState(viewState, updateUi)
            if (stateStream.compareAndSet(cur, upd)) break
        }
    }

    /** [postState] in the call form the reducers use: `postState(state)`. */
    @JvmName("postViewState")
    fun postState(viewState: S, updateUi: Boolean = true) = pushState(viewState, updateUi)

    /** [postEvent] in the call form the reducers use: `postEvent(event)`. */
    @JvmName("postViewEvent")
    fun postEvent(viewEvent: E) = pushEvent(viewEvent)

    override fun pushEvent(viewEvent: E, coroutineScope: CoroutineScope?) {
        val scope = coroutineScope ?: viewModelScope
        // The event is set inside a new coroutine, so it arrives after this call returns; no
        // coroutine starts on a cancelled scope.
        scope.launch {
            eventStream.value = viewEvent
        }
    }

    internal fun setViewModelScope(scope: CoroutineScope) {
        // Adding the handler to the scope's context sends uncaught exceptions from coroutines
        // launched on viewModelScope to it.
        viewModelScope = if (coroutineExceptionHandler != null) {
            scope + coroutineExceptionHandler
        } else {
            scope
        }
    }

    fun saveViewState(bundle: Bundle) {
        // The saved state comes from onSaveViewState, not from lastViewState.
        val viewState: S = onSaveViewState()
        mviViewStateStore.save(bundle, viewState)
    }

    fun restoreViewState(bundle: Bundle) {
        val viewState: S? = mviViewStateStore.restore(bundle)
        // onRestoreViewState is skipped when the bundle has no state under the key.
        viewState?.let {
            onRestoreViewState(it)
        }
    }

    fun <T> runAsync(
        scope: CoroutineScope = viewModelScope,
        action: suspend () -> T
    ) {
        scope.launch {
            action()
        }
    }

    fun <T> runAsync(
        scope: CoroutineScope = viewModelScope,
        action: suspend () -> T,
        onResult: (T) -> Unit
    ) {
        scope.launch {
            appCoroutineScope.runAsync(action, scope, block = onResult)
        }
    }

    fun <T, R> runAsync(
        scope: CoroutineScope = viewModelScope,
        action: suspend () -> T,
        map: (T) -> R,
        onResult: (R) -> Unit
    ) {
        // map is folded into the action, so it runs in the coroutine before onResult; an action
        // returning 3 with a doubling map gives onResult(6).
        runAsync(scope, { map(action()) }, onResult)
    }
}
