package com.melvinia.beacon.internal.data.remote.chat

import app.chat.ChatEndInfo
import java.io.IOException
import timber.log.Timber

/** Thrown when a call needs the current chat and this device has none. */
internal class ChatApiThrowable(message: String) : Throwable(message)

/** What the chat does with the errors of its calls. */
internal class ChatErrorHandler(private val chatEndInfo: ChatEndInfo) {

    /** A chat that is gone leaves the chat idle; any other error is logged and ignored. */
    fun handleChatMissingOrIgnore(throwable: Throwable) {
        if (throwable is ChatApiThrowable) chatEndInfo.setIdle() else Timber.w(throwable, "Chat error ignored")
    }

    /**
     * Only logs. The error is neither rethrown nor changes any state.
     */
    fun handleError(throwable: Throwable) {
        Timber.e(throwable, "Chat error")
    }

    /**
     * A lost connection leaves the chat uncreated, so the next message tries again; any other
     * error ends it through onUnrecoverable.
     */
    fun handleChatCreationError(throwable: Throwable, onUnrecoverable: (Throwable) -> Unit) {
        // Any IOException counts as a lost connection, timeouts included.
        if (throwable is IOException) Timber.w(throwable, "Chat not created") else onUnrecoverable(throwable)
    }
}
