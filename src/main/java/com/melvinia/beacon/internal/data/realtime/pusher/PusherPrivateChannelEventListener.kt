/*
 * Does the same job as the presence listener, but for private channels: non-null events go to
 * RealtimeEventHandler, and authError records whether an authentication failure has happened since
 * the last event.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import timber.log.Timber

internal class PusherPrivateChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    /**
     * Public and mutable, so owners can read or reset it. A null event leaves it unchanged.
     */
    var authError = false

    override fun onAuthenticationFailure(
        message: String,
        e: Exception
    ) {
        Timber.e(e, "private onAuthenticationFailure $message")
        authError = true
    }

    override fun onEvent(event: PusherEvent?) {
        if (event != null) {
            Timber.d("private onEvent: ${event.eventName}, ${event.channelName}")
            realtimeEventHandler.handle(event.eventName, event.data)
            authError = false
        }
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("private onSubscriptionSucceeded $channelName")
    }
}
