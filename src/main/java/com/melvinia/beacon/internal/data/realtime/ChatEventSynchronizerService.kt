package com.melvinia.beacon.internal.data.realtime

import androidx.lifecycle.Observer
import chat.mapping.ChatEventRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPresenceChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPrivateChannelEventListener
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.common.coroutines.AppCoroutineScope
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import java.net.URI
import kotlinx.coroutines.launch

/**
 * Keeps the current chat in step with the server while it runs: the realtime client on the chat's
 * channels (at the chatRealtimeUrl setting, with the chat's key and cluster), and the upload of
 * the events waiting to upload. Started and stopped on the main thread.
 */
internal class ChatEventSynchronizerService(
    private val dao: ChatEventDao,
    private val datastore: BeaconDatastore,
    private val authorizer: PusherAuthorizer,
    private val realtimeEventHandler: RealtimeEventHandler,
    private val chatEventRepository: ChatEventRepository,
    private val appCoroutineScope: AppCoroutineScope
) {
    /**
     * Null while stopped or when no envelope is stored.
     */
    private var pusher: Pusher? = null
    private var privateChannel: String? = null
    /**
     * Observed only between start and stop.
     */
    private val events = chatEventRepository.observeEvents()

    /**
     * Each published list holding a TO_UPLOAD event starts an upload in the app scope, which stop
     * does not cancel.
     */
    private val uploader = Observer<List<EventFull>> { list ->
        if (list.any { it.event.status == ChatEventStatus.TO_UPLOAD }) appCoroutineScope.launch { chatEventRepository.uploadEvents() }
    }

    /**
     * The chat's events come on its private channel, its people's on its presence channel; both
     * go to the handler.
     */
    fun start() {
        // Stops any earlier client first, so a second start does not leave two connections or two
        // observers.
        stop()
        // Without a stored chat nothing starts, and stop has already run.
        val envelope = dao.getEnvelope() ?: return
        val url = URI(datastore.chatRealtimeUrl)
        // wss turns TLS on and any other scheme leaves it off. URI gives a port of -1 for a URL
        // without one.
        val options = PusherOptions().setCluster(envelope.pusherCluster).setHost(url.host).setWsPort(url.port)
            .setUseTLS(url.scheme == "wss").setAuthorizer(authorizer)
        // Event types with an empty name are not subscribed.
        val eventNames = EventType.values().map { it.eventName }.filter { it.isNotEmpty() }.toTypedArray()
        privateChannel = "private-chat-${envelope.id}"
        pusher = Pusher(envelope.pusherKey, options).apply {
            connect()
            subscribePrivate(privateChannel, PusherPrivateChannelEventListener(realtimeEventHandler), *eventNames)
            subscribePresence("presence-chat-${envelope.id}", PusherPresenceChannelEventListener(realtimeEventHandler), *eventNames)
        }
        // observeForever has no lifecycle, so only stop removes this observer.
        events.observeForever(uploader)
    }

    /**
     * Also runs when nothing was started; removing an absent observer and a null client do
     * nothing.
     */
    fun stop() {
        events.removeObserver(uploader)
        pusher?.disconnect()
        pusher = null
    }

    /** Tells the agent, through the chat's channel, whether the customer is typing. */
    fun customerTyping(isTyping: Boolean) {
        // Nothing is sent before the private channel is subscribed or after stop.
        pusher?.getPrivateChannel(privateChannel)?.takeIf { it.isSubscribed }
            ?.trigger(if (isTyping) "client-typing" else "client-stopped-typing", "{}")
    }
}
