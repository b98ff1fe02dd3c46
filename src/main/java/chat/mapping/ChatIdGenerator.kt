/*
 * Produces a new string id on each call.
 */
package chat.mapping

internal interface ChatIdGenerator {
    fun generate(): String
}
