package app.state

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

/**
 *
 * A ViewState is a sealed interface that represents any different
 * possible state that the UI should display.
 *
 */

interface ViewState {
    /**
     *
     * A ViewState in Idle mode means that it should not change anything in the UI.
     * This state is not meant to be used with the UI though, but just as the initial
     * value of a stateless ViewState type.
     *
     */
    object Idle : ViewState

    /**
     *
     * A ViewState in Empty mode is meant to represent a view state with no data.
     *
     */
    object Empty : ViewState

    /**
     *
     * A ViewState in Loading mode means that it should show the
     * loading indicator while waiting for some process to finish.
     *
     */
    object Loading : ViewState

    /**
     *
     * A ViewState in Loaded mode means that it should remove the
     * loading indicator (if any) and proceed loading all the data.
     *
     */
    object Loaded : ViewState

    object LoadingMore : ViewState

    /**
     * Logs the exception on construction, so every Failure instance is logged once when created.
     */
    open class Failure(val exception: Throwable) : ViewState {
        init {
            Timber.e(exception)
        }
        val isSdkInitError: Boolean
            get() = exception is SDKInitException
    }

    /**
     * A Failure subtype; isSdkInitError and logging behave the same as for its parent.
     */
    class FatalFailure(error: Throwable) : Failure(error)
}
