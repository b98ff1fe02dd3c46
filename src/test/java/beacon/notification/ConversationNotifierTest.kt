/*
 * Checks that conversation reply notifications gather an agent's replies for each conversation,
 * and that their actions either reply or clear them. A Koin module swaps in an ApiClient that
 * delegates to MockBeaconApi but records each postReply. The notifier is then fetched and given
 * three replies for two conversations. shown reads the messaging style back from the posted
 * notification. The test fires the reply action with typed text and then the mark-as-read action,
 * and polls the main looper until each effect appears.
 */
package beacon.notification

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat.MessagingStyle
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import mock.ApiClient
import mock.MockBeaconApi
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Implements KoinComponent so that get can resolve the notifier and its dependencies from the test
 * application's container.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationNotifierTest : KoinComponent {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system NotificationManager. The test reads it by notification id to see what
     * the notifier posted.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Renders notification 1234 as its conversation title followed by one "name: text" line per
     * message. The !! fails the test if that notification has no messaging style, and a message
     * without a person prints its name as null.
     */
    private fun shown() = MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(1234))!!
        .let { listOf(it.conversationTitle.toString()) + it.messages.map { m -> "${m.person?.name}: ${m.text}" } }

    @Test
    fun showsTheAgentsRepliesAndItsActionsReplyToItsConversationOrClearIt() {
        // Collects "conversationId: body" for each reply that reaches the API, so the test can
        // check what the reply action sent.
        val replies = mutableListOf<String>()
        // This module is loaded before the notifier is fetched, so resolutions made after it get
        // this wrapper rather than the bare mock.
        loadKoinModules(module {
            single<ApiClient> {
                val mock = MockBeaconApi(get())
                // Delegation keeps every other ApiClient call on the mock. Only postReply is
                // wrapped, and it records the reply after the mock's call returns.
                object : ApiClient by mock {
                    override suspend fun postReply(conversationId: String, body: String, attachments: List<String>) =
                        mock.postReply(conversationId, body, attachments).also { replies += "$conversationId: $body" }
                }
            }
        })
        val notifier = get<ConversationNotifier>()
        // Both replies to conversation 1234 are expected to merge into one notification, which the
        // test reads under the numeric id 1234.
        notifier.showConversationReply(BeaconConversationReplyNotification("1234", "Printer jams", "Hello", "Dana", null))
        // The bold tags are expected to be stripped, so the line compares as plain text.
        notifier.showConversationReply(BeaconConversationReplyNotification("1234", "Printer jams", "Is it <b>fixed</b>?", "Dana", null))
        // A reply for another conversation, with no title and no author, must be posted separately
        // without changing 1234's lines.
        notifier.showConversationReply(BeaconConversationReplyNotification("99", null, "Another", null, null))
        assertEquals(listOf("Printer jams", "Dana: Hello", "Dana: Is it fixed?"), shown())

        val actions = notifications.getNotification(1234).actions
        // Exactly one action carries RemoteInputs; single fails the test if there are none or
        // several.
        val reply = actions.single { it.remoteInputs != null }
        val typed = Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "Thanks") }
        // Sends the action's PendingIntent with the typed results attached, as the system does
        // when someone replies from the notification.
        reply.actionIntent.send(app, 0, Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, typed) })
        // The reply is handled off the main thread, so the test waits until the notification shows
        // it as the last line, authored by You.
        awaitUntil { shown().last() == "You: Thanks" }
        assertEquals(listOf("1234: Thanks"), replies)

        // Marking 1234 as read must remove only that notification and leave conversation 99's in
        // place.
        actions.single { it.title == "Mark as read" }.actionIntent.send()
        awaitUntil { notifications.getNotification(1234) == null }
        assertNotNull(notifications.getNotification(99))
    }
}
