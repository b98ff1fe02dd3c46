/*
 * Turns contact form actions into states: LoadForm and Send run their work in a coroutine on
 * ioContext through work, which publishes Loading first and then posts the result or the failure.
 * SaveDraft calls the draft saver directly, on the calling thread, and publishes no state.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import app.contact.ContactFormDraftSaver
import app.contact.ConversationSubmitter
import app.contact.PreFilledFormLoader
import app.state.ViewAction
import app.state.ViewState
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class SendMessageReducer(
    private val formLoader: PreFilledFormLoader,
    private val draftSaver: ContactFormDraftSaver,
    private val submitter: ConversationSubmitter,
    private val attachmentHelper: AttachmentHelper,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    override fun reduce(action: ViewAction, previousState: ViewState) {
        // For Send, the attachments are copied into a list when the action arrives, before the
        // coroutine starts, so later changes to the helper are not part of this submit.
        when (action) {
            is SendMessageAction.LoadForm -> work { formLoader.buildComposeState() }
            is SendMessageAction.SaveDraft -> draftSaver.saveContactFormDraft(action.request)
            is SendMessageAction.Send -> attachmentHelper.attachments.values.toList().let { work { submitter.submit(action, it) } }
        }
    }

    /** Shows the progress, then the state that the work gives, or its failure. */
    private fun work(block: suspend () -> ViewState) {
        // Loading is published at once, so the form disables Send before the work starts.
        publishState(ViewState.Loading)
        GlobalScope.launch(ioContext) {
            // Any Throwable from the work becomes ViewState.Failure, which the form shows as its
            // error, instead of ending the coroutine.
            postViewState(try { block() } catch (e: Throwable) { ViewState.Failure(e) })
        }
    }
}
