package com.melvinia.common.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okio.BufferedSource
import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory

class MoshiJsonParser(
    adapters: List<Any> = emptyList()
) : JsonParser {

    /**
     * Caller adapters are added before KotlinJsonAdapterFactory, so Moshi consults them first and
     * they override the reflective Kotlin adapter for the types they handle.
     */
    private val moshi = Moshi.Builder()
        .apply {
            for (adapter in adapters) {
                add(adapter)
            }
        }
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Creates a new converter factory on each read, all sharing the same Moshi instance.
     */
    override val converterFactory: Converter.Factory
        get() = MoshiConverterFactory.create(moshi)

    override fun <T> adapter(type: Class<T>): JsonParserAdapter<T> = MoshiJsonParserAdapter(
        moshi,
        type
    )

    override fun <T> adapter(type: Class<T>, vararg typeArgs: Class<*>): JsonParserAdapter<T> =
        MoshiJsonParserAdapter(
            moshi,
            type,
            *typeArgs
        )

    private class MoshiJsonParserAdapter<T>(
        moshi: Moshi,
        type: Class<T>,
        vararg typeArgs: Class<*>
    ) : JsonParserAdapter<T> {

        // With no type arguments the raw class is used; otherwise e.g. (List, User) becomes
        // List<User> so elements are decoded as User.
        private val adapter: JsonAdapter<T> = if (typeArgs.isEmpty()) {
            moshi.adapter(type)
        } else {
            moshi.adapter(Types.newParameterizedType(type, *typeArgs))
        }

        override fun toJson(obj: T?): String = adapter.toJson(obj)

        override fun fromJson(json: String): T? = adapter.fromJson(json)

        override fun fromJson(source: BufferedSource): T? = adapter.fromJson(source)
    }
}
