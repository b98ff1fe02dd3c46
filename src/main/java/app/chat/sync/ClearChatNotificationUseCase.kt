package app.chat.sync

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import kotlin.math.absoluteValue

/** Takes down the current chat's notification, which is posted under its chat id's hash. */
internal class ClearChatNotificationUseCase(private val context: Context, private val dao: ChatEventDao) {
    operator fun invoke() {
        dao.getEnvelope()?.let { NotificationManagerCompat.from(context).cancel(it.id.hashCode().absoluteValue) }
    }
}
