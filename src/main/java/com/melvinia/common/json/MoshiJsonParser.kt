/*
 * Implements JsonParser on one Moshi instance built once per parser, and adds reified extension
 * helpers for objects, lists and maps. Caller-supplied adapters are registered before
 * KotlinJsonAdapterFactory, so they are consulted ahead of the reflective adapters. Each adapter
 * call wraps a new private adapter that resolves a Moshi JsonAdapter, building a parameterized
 * type when type arguments are given. The list and map helpers pass the raw List or Map class plus
 * reified element classes, so element types survive erasure.
 */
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
     * Moshi consults added factories in registration order, so the loop must run before
     * KotlinJsonAdapterFactory is added; otherwise the reflective factory would be asked first for
     * Kotlin classes.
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
     * As a getter, each read creates a new MoshiConverterFactory, though all share the same moshi.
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

        // With no type arguments the raw class is looked up; otherwise, for example, List with
        // String becomes List<String>, so elements decode to the right type.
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

inline fun <reified T : Any> JsonParser.toJson(obj: T): String = adapter<T>(T::class.java).toJson(obj)

@Suppress("UNCHECKED_CAST")
inline fun <reified K : Any, reified V : Any> JsonParser.toJson(map: Map<K, V>): String = adapter<Map<K, V>>(
    Map::class.java as Class<Map<K, V>>, K::class.java, V::class.java
).toJson(map)

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Any> JsonParser.toJson(list: List<T>): String = adapter<List<T>>(
    List::class.java as Class<List<T>>, T::class.java
).toJson(list)

/**
 * Deserializes JSON into [T].
 *
 * @param json JSON to deserialize.
 * @throws IOException if a parsing error has occurred.
 */
inline fun <reified T : Any> JsonParser.fromJson(json: String): T? = adapter<T>(T::class.java).fromJson(json)

inline fun <reified T : Any> JsonParser.fromJson(source: BufferedSource): T? = adapter<T>(T::class.java).fromJson(source)

/**
 * Blank input (empty or whitespace only) returns defaultValue without parsing, and a JSON null
 * literal also falls back to defaultValue through the elvis.
 */
inline fun <reified T : Any> JsonParser.fromJson(json: String, defaultValue: T): T {

    if (json.isBlank()) return defaultValue

    val deserializedValue = adapter<T>(T::class.java).fromJson(json)

    return deserializedValue ?: defaultValue
}

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Any> JsonParser.fromListJson(json: String): List<T>? = adapter<List<T>>(
    List::class.java as Class<List<T>>, T::class.java
).fromJson(json)

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Any> JsonParser.fromListJsonOrEmpty(json: String): List<T> = (if (json.isBlank()) null
else adapter<List<T>>(
    List::class.java as Class<List<T>>, T::class.java
).fromJson(json))
    ?: emptyList()

@Suppress("UNCHECKED_CAST")
inline fun <reified K : Any, reified V : Any> JsonParser.fromMapJson(json: String): Map<K, V>? =
    adapter<Map<K, V>>(
        Map::class.java as Class<Map<K, V>>, K::class.java, V::class.java
    ).fromJson(json)

@Suppress("UNCHECKED_CAST")
inline fun <reified K : Any, reified V : Any> JsonParser.fromMapJsonOrEmpty(json: String): Map<K, V> =
    (if (json.isBlank()) null
    else adapter<Map<K, V>>(
        Map::class.java as Class<Map<K, V>>, K::class.java, V::class.java
    ).fromJson(json))
        ?: emptyMap()
