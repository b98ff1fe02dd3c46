/*
 * Builds one shared Moshi instance and exposes it two ways, as a Retrofit converter factory and as
 * per-type codecs, so network bodies and locally parsed JSON use the same adapters.
 */
package app.support

import app.json.JsonAdapterProvider
import app.json.JsonCodec
import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import okio.BufferedSource
import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory

internal object JsonConverterProvider : JsonAdapterProvider {

    @JvmStatic
    val moshi = Moshi.Builder().apply {
        // Core adapters are added before KotlinJsonAdapterFactory, and Moshi consults factories in
        // the order they were added, so these adapters take precedence and reflection is only the
        // fallback.
        BeaconCoreMoshiAdapters.get().forEach {
            add(it)
        }
    }
        .add(KotlinJsonAdapterFactory())
        .build()

    override val converterFactory: Converter.Factory = MoshiConverterFactory.create(moshi)

    override fun <T> createAdapter(type: Class<T>): TypedJsonAdapter<T> = TypedJsonAdapter(type)

    fun <T> createParameterizedAdapter(
        type: Class<T>,
        vararg typeArgs: Class<out Any?>
    ): TypedJsonAdapter<T> {
        return TypedJsonAdapter(type, *typeArgs)
    }

    class TypedJsonAdapter<T>(
        type: Class<T>,
        vararg typeArgs: Class<out Any?>
    ) : JsonCodec<T> {

        /**
         * Resolved once per codec. With no type arguments the raw class is used; otherwise, for
         * example, List with Foo becomes List<Foo>.
         */
        private val adapter =
            if (typeArgs.isEmpty()) moshi.adapter(type)
            else moshi.adapter<T>(Types.newParameterizedType(type, *typeArgs))

        override fun fromJson(json: String): T? = adapter.fromJson(json)

        @Throws(IOException::class)
        override fun fromJsonSource(source: BufferedSource): T? = adapter.fromJson(source)

        override fun toJson(obj: T): String = adapter.toJson(obj)

    }
}
