/*
 * Methods default to the matching Dispatchers values, so an implementation can swap in other
 * dispatchers, for example in tests.
 */
package com.melvinia.common.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface DispatcherProvider {

    fun default(): CoroutineDispatcher = Dispatchers.Default

    fun main(): CoroutineDispatcher = Dispatchers.Main

    fun unconfined(): CoroutineDispatcher = Dispatchers.Unconfined

    fun io(): CoroutineDispatcher = Dispatchers.IO
}
