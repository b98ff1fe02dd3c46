package com.melvinia.common.utils

import timber.log.Timber

/**
 * The library's log, through Timber.
 */
object HsLog {
    /**
     * Each goes to Timber's planted trees; with none planted, nothing is logged.
     */
    fun d(message: String) = Timber.d(message)
    fun i(message: String) = Timber.i(message)
    fun w(message: String) = Timber.w(message)
}
