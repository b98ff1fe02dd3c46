package com.melvinia.common.mvi

/**
 * Marker interface for an error event.
 * This can optionally supply a [shouldRethrow] value and cause the [exception] to be rethrown.
 */
interface MviError {

    /**
     * The [Throwable] which was triggered.
     */
    val exception: Throwable

    /**
     * Optional, defaults to `false`.
     * If `true` the [exception] will be rethrown,
     * otherwise the event will only be passed along the component.
     */
    fun shouldRethrow(): Boolean = false
}
