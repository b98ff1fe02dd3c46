/*
 * Reads typed values from a Bundle, eagerly or through lazy delegates, falling back to a default
 * when the key is missing or holds another type.
 */
package com.melvinia.common.extensions

import android.os.Bundle

inline fun <reified T> Bundle.getExtra(key: String, defaultValue: T? = null): T? {
    val value = get(key)
    return if (value is T) value else defaultValue
}

inline fun <reified T: Any> Bundle.requireExtra(key: String, defaultValue: T? = null, noinline errorMessage: (() -> String)? = null): T {
    val result: T? = get(key) as? T ?: defaultValue

    // Throws IllegalArgumentException using the caller's message if given, otherwise one naming
    // the key.
    return requireNotNull(result) {
        errorMessage?.invoke() ?: "Required Bundle extra with key: \"$key\" is null!"
    }
}

inline fun <reified T> Bundle.extra(key: String, defaultValue: T? = null) = lazy {
    getExtra<T>(key, defaultValue)
}

inline fun <reified T: Any> Bundle.extraNotNull(key: String, defaultValue: T? = null, noinline errorMessage: (() -> String)? = null) = lazy {
    requireExtra<T>(key, defaultValue, errorMessage)
}
