/*
 * Supplies channel authorization tokens to the Pusher client through a use case. It also records
 * which channels failed, so other code can ask whether any authorization failed since the last
 * reset.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer
import timber.log.Timber
import app.chat.sync.RealtimeAuthBlockingUseCase
import app.chat.sync.RealtimeAuthBlockingUseCase.AuthResult

internal class PusherAuthorizer(
    private val realtimeAuthBlockingUseCase: RealtimeAuthBlockingUseCase
) : Authorizer {
    /**
     * Names of channels whose authorization failed. A channel may appear more than once, and null
     * or empty names are never added.
     */
    private val authErrors = mutableListOf<String>()

    private fun addAuthErrorFlagIfNeeded(channelName: String?) {
        if (!channelName.isNullOrEmpty()) {
            Timber.i("failed to get authToken for $channelName")
            authErrors.add(channelName)
        }
    }

    override fun authorize(
        channelName: String?,
        socketId: String?
    ): String {
        val authResult = realtimeAuthBlockingUseCase.authenticate(channelName, socketId)

        return when (authResult) {
            is AuthResult.Authorized -> authResult.token
            is AuthResult.Unauthorized -> {
                addAuthErrorFlagIfNeeded(channelName)
                // Throwing instead of returning a token is how an Authorizer reports failure to
                // the Pusher client.
                throw AuthorizationFailureException(authResult.reason)
            }
        }
    }

    fun hasAuthErrorOccurred(): Boolean = authErrors.isNotEmpty()
    fun resetAuthErrorFlags() = authErrors.clear()
}
