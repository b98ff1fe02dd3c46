/*
 * Forwards each non-null event on a presence channel to RealtimeEventHandler and tracks whether
 * authentication last failed. The membership callbacks are empty, so user lists and join or leave
 * notices are ignored.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import timber.log.Timber

internal class PusherPresenceChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {

    /**
     * Set by onAuthenticationFailure and cleared by the next non-null event, so it is true only
     * while no event has arrived since the last failure.
     */
    var authError = false

    override fun onUsersInformationReceived(
        channelName: String?,
        users: MutableSet<User>?
    ) {
    }

    override fun onAuthenticationFailure(
        message: String,
        e: Exception
    ) {
        Timber.e(e, "Presence onAuthenticationFailure $message")
        authError = true
    }

    override fun onEvent(event: PusherEvent?) {
        // Null events are dropped without changing authError.
        if (event != null) {
            Timber.d("Presence onEvent: ${event.eventName}, ${event.channelName}")
            realtimeEventHandler.handle(event.eventName, event.data)
            authError = false
        }
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("Presence onSubscriptionSucceeded $channelName")
    }

    override fun userSubscribed(
        channelName: String?,
        user: User?
    ) {
    }

    override fun userUnsubscribed(
        channelName: String?,
        user: User?
    ) {
    }
}
