package app.json

import okio.BufferedSource

/**
 * Reads and writes one type as JSON.
 */
interface JsonCodec<T> {
    /**
     * Read methods may return null, so callers must handle a missing value.
     */
    fun fromJson(json: String): T?

    fun fromJsonSource(source: BufferedSource): T?

    fun toJson(obj: T): String
}
