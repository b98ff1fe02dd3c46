/*
 * Checks that UserIdMapper gives users without ids reserved chat ids by author type, keeps real
 * ids as they are, and maps the reserved ids back to null.
 */
package app.user

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UserIdMapperTest {
    @Test
    fun usersWithoutIdsGetReservedChatIdsThatMapBackToNull() {
        assertEquals(42L, UserIdMapper.toChatId(UserApi(42L, AuthorType.system, null, null, null)))
        val customer = UserIdMapper.toChatId(UserApi(null, AuthorType.customer, "Ana", "A", null))
        val system = UserIdMapper.toChatId(UserApi(null, AuthorType.system, null, null, null))
        // A customer without an id gets Long.MAX_VALUE, and a system user gets 1.
        assertEquals(listOf(Long.MAX_VALUE, 1L), listOf(customer, system))
        // Going the other way, a stored user holding a reserved id yields null, while a real id of
        // 42 stays 42.
        assertNull(UserIdMapper.toChatIdOrNull(UserDB(customer, AuthorType.customer, "Ana", "A", null)))
        assertNull(UserIdMapper.toChatIdOrNull(UserDB(system, AuthorType.system, null, null, null)))
        assertEquals(42L, UserIdMapper.toChatIdOrNull(UserDB(42L, AuthorType.system, null, null, null)))
    }
}
