package app.json

import retrofit2.Converter

/**
 * The source of the library's JSON codecs, and of the converter its HTTP API uses.
 */
interface JsonAdapterProvider {
    /**
     * The chat API's Retrofit client is built with this converter.
     */
    val converterFactory: Converter.Factory

    fun <T> createAdapter(type: Class<T>): JsonCodec<T>
}
