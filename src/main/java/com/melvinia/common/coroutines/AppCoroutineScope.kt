package com.melvinia.common.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The application's scope: work launched here outlives the screen that started it, and one failed
 * job does not cancel the others.
 */
class AppCoroutineScope(dispatcherProvider: DispatcherProvider) : CoroutineScope {

    /**
     * SupervisorJob lets a child fail without cancelling its siblings or the scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcherProvider.io()

    /**
     * Runs [action] in this scope, so it completes even if [scope] is cancelled, and hands its
     * result to [block] in [scope]; a failure of [action] is rethrown there.
     */
    fun <T> runAsync(action: suspend () -> T, scope: CoroutineScope, block: (T) -> Unit) {
        // If scope is cancelled first, block never runs, but action still completes here.
        val result = async { action() }
        scope.launch { block(result.await()) }
    }
}
