/*
 * Declares the JSON contract: a Retrofit converter factory plus typed adapters, with the KClass
 * overloads delegating to the Class overloads through type.java.
 */
package com.melvinia.common.json

import kotlin.reflect.KClass
import retrofit2.Converter

/**
 * Abstraction used to serialize/deserialize an object to/from Json
 */
interface JsonParser {

    val converterFactory: Converter.Factory

    fun <T> adapter(type: Class<T>): JsonParserAdapter<T>

    /**
     * typeArgs give the type arguments of a generic type, such as List with String.
     */
    fun <T> adapter(type: Class<T>, vararg typeArgs: Class<*>): JsonParserAdapter<T>

    fun <T : Any> adapter(type: KClass<T>): JsonParserAdapter<T> = adapter(type.java)

    fun <T : Any> adapter(type: KClass<T>, vararg typeArgs: Class<*>): JsonParserAdapter<T> =
        adapter(type.java, *typeArgs)

}
