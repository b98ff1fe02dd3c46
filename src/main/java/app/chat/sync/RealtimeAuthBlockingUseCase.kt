/*
 * Turns the chat API's channel authorization into an AuthResult: the response body's text as the
 * token on a successful response, otherwise a reason string.
 */
package app.chat.sync

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import java.io.IOException

/** Gets a channel's token from the chat API, blocking the realtime client's thread meanwhile. */
internal class RealtimeAuthBlockingUseCase(private val chatApi: ChatApiClient) {

    fun authenticate(channelName: String?, socketId: String?): AuthResult = try {
        val response = chatApi.authorize(socketId, channelName).execute()
        // An unsuccessful response gives a reason such as "HTTP 403". A network IOException gives
        // the exception's text instead.
        if (response.isSuccessful) AuthResult.Authorized(response.body()!!.string()) else AuthResult.Unauthorized("HTTP ${response.code()}")
    } catch (e: IOException) {
        AuthResult.Unauthorized(e.toString())
    }

    sealed class AuthResult {
        data class Authorized(val token: String) : AuthResult()
        data class Unauthorized(val reason: String) : AuthResult()
    }
}
