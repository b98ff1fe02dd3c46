/*
 * Drives chat push messages through the app's NotificationsService and checks the notifications it
 * posts in the shadow NotificationManager. Each chat notification's id is the absolute hash code
 * of its chat id. Replies build up in one MessagingStyle notification, and an ended chat replaces
 * it. The notification's content intent, reply action and clear action are fired as the system
 * would fire them. Tests that hit the network run a ChatServer and point the datastore's chat URLs
 * at it inside use, which closes the server afterwards.
 */
package beacon.notification

import android.app.NotificationManager
import android.view.View
import app.chat.ChatEndInfo
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.presentation.ui.chat.lineItems
import com.melvinia.beacon.internal.presentation.ui.chat.messages
import com.melvinia.beacon.internal.presentation.ui.chat.openChat
import com.melvinia.beacon.internal.presentation.ui.chat.received
import com.melvinia.beacon.internal.presentation.ui.chat.send
import com.melvinia.beacon.internal.presentation.ui.chat.text
import com.melvinia.beacon.internal.presentation.ui.chat.leaveAChatWithAnAgent
import com.melvinia.beacon.ui.R
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat.MessagingStyle
import chatserver.ChatServer
import com.melvinia.beacon.BeaconDatastore
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pm.ora.mobile.NotificationsService
import kotlin.math.absoluteValue

/** The library's chat push messages, as the push server hands them to the app's push entry. */
@RunWith(RobolectricTestRunner::class)
class ChatPushTest : KoinComponent {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Notification id for chat "chat-7", built the same way the service derives it.
     */
    private val id = "chat-7".hashCode().absoluteValue

    /**
     * A fresh service is set up for each push and handed a RemoteMessage built from the key-value
     * pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(NotificationsService::class.java).onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * An agent reply for chat-7 from Dana, with the given text as the body.
     */
    private fun reply(body: String) = push("twi_action" to "BEACON_CHAT_AGENT_REPLY", "chatId" to "chat-7",
        "eventId" to "e1", "twi_body" to body, "agentDisplayName" to "Dana")

    /**
     * Reads the messages back from the posted notification's MessagingStyle as "sender: text"
     * lines.
     */
    private fun shown() = MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(id))!!
        .messages.map { "${it.person?.name}: ${it.text}" }

    @Test
    fun anAgentsRepliesMakeOneChatNotificationThatOpensTheChatAndWhoseActionsReplyOrClearIt() = ChatServer().use { server ->
        get<BeaconDatastore>().apply { chatApiUrl = server.apiUrl(); chatRealtimeUrl = server.realtimeUrl() }
        reply("Hi there")
        reply("Still there?")
        // Both replies appear in one notification, in the order they arrived.
        assertEquals(listOf("Dana: Hi there", "Dana: Still there?"), shown())
        val notification = notifications.getNotification(id)
        // Tapping the notification opens ChatActivity.
        assertEquals(ChatActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // The reply action is the one with a RemoteInput, and the other action has none.
        val reply = notification.actions.single { it.remoteInputs != null }
        val typed = Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "Yes") }
        // Fires the reply intent with "Yes" attached as RemoteInput results, just as typing into
        // the notification would.
        reply.actionIntent.send(app, 0, Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, typed) })
        // The sent reply is added to the same notification, so the test waits for it as the last
        // line.
        awaitUntil { shown().last().endsWith(": Yes") }
        // The reply is also stored as a chat event.
        assertTrue(get<ChatEventDao>().getEvents().any { it.event.body == "Yes" })

        // The action without input clears the chat's notification.
        notification.actions.single { it.remoteInputs == null }.actionIntent.send()
        awaitUntil { notifications.getNotification(id) == null }
    }

    @Test
    fun anEndedChatReplacesItsNotificationInactivityAndAConversationReplyPostOneAndOtherActionsNothing() {
        // No ChatServer is needed here, since only posting notifications is checked.
        reply("Hi there")
        push("twi_action" to "BEACON_CHAT_ENDED", "chatId" to "chat-7", "twi_body" to "Dana ended the chat")
        val ended = notifications.getNotification(id)
        // The ended notification reuses the chat's id, so it replaces the earlier reply
        // notification.
        assertEquals("Dana ended the chat", ended.extras.getCharSequence("android.text").toString())
        // With previous messages enabled (the default), it opens the chat's history.
        assertEquals(ChatActivity::class.java.name, shadowOf(ended.contentIntent).savedIntent.component!!.className)

        // An inactivity push for another chat posts under that chat's own id.
        push("twi_action" to "BEACON_CHAT_INACTIVITY", "chatId" to "chat-8", "twi_body" to "Are you still there?")
        assertEquals("Are you still there?", notifications.getNotification("chat-8".hashCode().absoluteValue)
            .extras.getCharSequence("android.text").toString())
        push("twi_action" to "BEACON_SOMETHING_ELSE", "chatId" to "chat-9", "twi_body" to "?")
        // The unknown action posts nothing, which leaves only the chat-7 and chat-8 notifications.
        assertEquals(2, notifications.allNotifications.size)

        // A conversation reply uses the numeric conversation id itself as the notification id.
        push("twi_action" to "BEACON_CONVERSATION_REPLY", "conversationId" to "1234", "body" to "Fixed", "agentName" to "Dana")
        assertEquals("Fixed", MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(1234))!!
            .messages.single().text.toString())
    }

    @Test
    fun tappingTheEndedChatsNotificationOpensANewChatWhoseMessagesShow() = ChatServer().use { server ->
        val chatId = leaveAChatWithAnAgent(server)
        // A reply comes in first, so there is a chat notification before the end.
        push("twi_action" to "BEACON_CHAT_AGENT_REPLY", "chatId" to chatId, "eventId" to "e1", "twi_body" to "Anything else?")
        server.agentEnds(chatId)
        // The test waits until the app has recorded the chat as ended before the ended push
        // arrives.
        awaitUntil { get<ChatEndInfo>().isEnded() }
        push("twi_action" to "BEACON_CHAT_ENDED", "chatId" to chatId, "twi_body" to "Mia ended the chat")

        // Opens the activity from the ended notification's saved intent.
        val tapped = openChat(shadowOf(notifications.getNotification(chatId.hashCode().absoluteValue).contentIntent).savedIntent).get()
        // Opening an ended chat finishes that activity and clears the ended state.
        awaitUntil { tapped.isFinishing && !get<ChatEndInfo>().isEnded() }
        // The activity it started next is the new chat.
        val next = openChat(shadowOf(tapped).nextStartedActivity).get()
        next.send("One more thing")
        // The message must reach the server and also show in the new chat.
        awaitUntil { server.received("One more thing") && "One more thing" in next.messages() }
        val agentShown = next.findViewById<View>(R.id.assignedAgent).visibility == View.VISIBLE
        // The new chat has the default title, no assigned agent and no line items.
        assertEquals(Triple("Chat with our team", false, emptyList<String>()), Triple(next.text(R.id.title), agentShown, next.lineItems()))
        // Stops the event synchronizer before use closes the server.
        get<ChatEventSynchronizerService>().stop()
    }
}
