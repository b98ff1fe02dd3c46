package com.melvinia.beacon

/**
 * The library was used before it was set up.
 */
class SDKInitException(message: String? = null) : Exception(message)
