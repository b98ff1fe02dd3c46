/*
 * Turns conversation-list actions into background work whose results are posted as view states.
 * Each action launches a coroutine on ioContext that posts Loading, calls a use case, then posts
 * the returned state. Exceptions caught in launchSafely become Failure, except when loading
 * previous messages, which becomes FatalFailure. Any throwable that escapes the try block reaches
 * LoggingExceptionHandler, which logs it and also posts Failure.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import app.contact.ConversationListLoader
import app.conversation.SubmitEmailUseCase
import app.state.ViewAction
import app.state.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import actions.ConversationAction
import actions.ConversationListAction
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import timber.log.Timber

internal class ConversationsReducer(
    private val showPreviousMessagesUseCase: ConversationListLoader,
    private val setEmailForConversationsUseCase: SubmitEmailUseCase,
    uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * The handler is registered under the CoroutineExceptionHandler key, so coroutines launched in
     * this scope route uncaught throwables to it. It receives this reducer so that it can post
     * states.
     */
    private val exceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler, reducer = this)
    private val scope = GlobalScope + exceptionHandler

    private fun loadInitialMessages() {
        launchSafely(
            block = {
                postViewState(ViewState.Loading)
                val conversationListViewState = showPreviousMessagesUseCase.loadConversations()
                postViewState(conversationListViewState)
            },
            errorHandler = { postViewState(ViewState.Failure(it)) }
        )
    }

    private fun setEmail(email: String) {
        launchSafely(
            block = {
                postViewState(ViewState.Loading)
                val conversationListViewState = setEmailForConversationsUseCase.submitEmail(email)
                postViewState(conversationListViewState)
            },
            errorHandler = { postViewState(ViewState.Failure(it)) }
        )
    }

    private fun showPreviousMessages(numberOfConversations: Int) {
        launchSafely(
            block = {
                postViewState(ViewState.Loading)
                val conversationListViewState =
                    showPreviousMessagesUseCase.loadConversations(numberOfConversations)
                postViewState(conversationListViewState)
            },
            errorHandler = { postViewState(ViewState.FatalFailure(it)) }
        )
    }

    /**
     * Only Exception is caught here. A Throwable that is not an Exception propagates out of the
     * coroutine to exceptionHandler instead.
     */
    private fun launchSafely(block: suspend () -> Unit, errorHandler: (Exception) -> Unit) {
        scope.launch(ioContext) {
            try {
                block()
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }

    /**
     * previousState is not read; each matched action only starts work. Any other action type
     * matches no branch and does nothing.
     */
    override fun reduce(action: ViewAction, previousState: ViewState) {
        when (action) {
            is ConversationAction.LoadInitialMessages -> loadInitialMessages()
            is ConversationAction.SetEmail -> setEmail(action.email)
            is ConversationListAction.ShowPreviousMessages -> showPreviousMessages(action.count)
        }
    }

    private class LoggingExceptionHandler(
        key: CoroutineContext.Key<*>,
        private val reducer: ConversationsReducer
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        /**
         * Logs through Timber, then posts a plain Failure wrapping the throwable.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            reducer.postViewState(ViewState.Failure(exception))
        }
    }
}
