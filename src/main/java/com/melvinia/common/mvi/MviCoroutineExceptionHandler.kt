package com.melvinia.common.mvi

import kotlin.coroutines.CoroutineContext

/**
 * Receives the uncaught coroutine failures of an [MviReducer], with the reducer's name.
 */
interface MviCoroutineExceptionHandler {

    /**
     * The name tells which reducer's coroutine failed.
     */
    fun handleException(reducerName: String, context: CoroutineContext, exception: Throwable)
}
