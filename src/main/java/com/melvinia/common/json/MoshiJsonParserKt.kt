@file:JvmName("MoshiJsonParserKt")

package com.melvinia.common.json

import okio.BufferedSource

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
 * Returns defaultValue for blank input or a JSON null instead of throwing on empty text; malformed
 * non-blank JSON still throws.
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
