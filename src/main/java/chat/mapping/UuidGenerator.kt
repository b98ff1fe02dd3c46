/*
 * Supplies ChatIdGenerator with fresh random version-4 UUID strings.
 */
package chat.mapping

import java.util.UUID

internal class UuidGenerator : ChatIdGenerator {
    override fun generate() = UUID.randomUUID().toString()
}
