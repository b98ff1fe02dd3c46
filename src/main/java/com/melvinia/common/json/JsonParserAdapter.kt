package com.melvinia.common.json

import okio.BufferedSource

/**
 * Serializes [T] to Json and back.
 */
interface JsonParserAdapter<T> {

    fun toJson(obj: T?): String

    /**
     * The result may be null, and callers must handle that.
     */
    fun fromJson(json: String): T?

    fun fromJson(source: BufferedSource): T?
}
