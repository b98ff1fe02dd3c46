/*
 * Creates a conversation from a send-message request and turns the outcome into a view state. On
 * success it records that previous conversations exist and clears the tracked events and session
 * data. It then subscribes to push for the new conversation, but only when the customer identifier
 * reports the customer as already identified. Any throwable raised along the way becomes a Failed
 * state instead of propagating.
 */
package app.conversation

import app.config.CustomerIdentifier
import app.notifications.PushSubscriptionDelegate
import app.state.ViewState
import app.timeline.TimelineEventHistory
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState
import mock.ApiClient

internal class ConversationStarter(
    private val apiClient: ApiClient,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val datastore: BeaconDatastore,
    private val tracker: TimelineEventHistory,
    private val identifyCustomerUseCase: CustomerIdentifier
) {

    private fun resetSession() {
        tracker.clear()
        datastore.clearSessionAttributes()
        datastore.clearPrefilledForm()
    }

    suspend fun startConversation(messageInput: SendMessageAction.Send): ViewState {
        return try {
            val draft = messageInput.request
            // If the stored name is null or empty, the draft's email is sent as the name. For
            // example, a null datastore name gives name = draft.email.
            val request = draft.copy(
                name = datastore.name.orEmpty().takeIf { it.isNotEmpty() } ?: draft.email
            )
            // Custom fields equal to the empty sentinel value are left out of the request.
            val customFields = draft.customFields
                .filterValues { it != emptyCustomFieldValue }
                .values.toList()

            val conversationId = apiClient.createConversation(
                request = request,
                customFields = customFields,
                events = tracker.recent(),
                metadata = datastore.sessionAttributes
            )

            datastore.hasPreviousConversations = true
            // This must run after createConversation, because the recent events and session
            // attributes sent with the request are the ones cleared here.
            resetSession()
            when (identifyCustomerUseCase.identifyCustomer()) {
                CustomerIdentifier.Outcome.AlreadyIdentified -> {
                    pushSubscriptionDelegate.subscribe(conversationId)
                }
                else -> Unit
            }
            SendMessageState.Sent(datastore.enablePreviousMessages)
        } catch (error: Throwable) {
            SendMessageState.Failed(error)
        }
    }
}
