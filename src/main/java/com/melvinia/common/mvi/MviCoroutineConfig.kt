package com.melvinia.common.mvi

import com.melvinia.common.coroutines.AppCoroutineScope
import com.melvinia.common.coroutines.DispatcherProvider

/**
 * Configuration for coroutines in the [MviReducer].
 *
 * The main utilities of this class is to:
 * - Provide a [MviReducer] with an [AppCoroutineScope].
 * - Collect the unhandled exceptions on the [MviReducer] internal [kotlinx.coroutines.CoroutineScope].
 */
data class MviCoroutineConfig(
    val dispatcherProvider: DispatcherProvider,
    val appCoroutineScope: AppCoroutineScope,
    val coroutineExceptionHandler: MviCoroutineExceptionHandler? = null
)
