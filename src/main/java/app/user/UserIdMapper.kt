/*
 * Maps chat user ids to local ids. A missing id becomes Long.MAX_VALUE for customers and 1 for
 * anyone else, and toChatIdOrNull turns both of those values back into null.
 */
package app.user

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.UserApi

object UserIdMapper {
    fun toChatId(user: UserApi): Long =
        when {
            user.id != null -> user.id
            user.type == AuthorType.customer -> Long.MAX_VALUE
            else -> 1L
        }

    fun toChatIdOrNull(user: UserDB) = if (user.id == Long.MAX_VALUE || user.id == 1L) null else user.id
}
