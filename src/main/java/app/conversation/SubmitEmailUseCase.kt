package app.conversation

import app.contact.ConversationListLoader
import app.email.EmailSubmitResult
import app.utils.isValidEmail
import com.melvinia.beacon.BeaconDatastore

/**
 * Handles email submission.
 *
 * After storing the email, delegates to conversation list loading.
 *
 * Use cases:
 *  1. validate email
 *  2. load previous conversations
 */
internal class SubmitEmailUseCase(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ConversationListLoader,
) {
    /**
     * Stores the email and triggers conversation list loading.
     */
    private suspend fun storeEmailAndShowPrevious(email: String): EmailSubmitResult {
        // The email is stored before loading, so conversation loading can read it.
        dataStore.email = email

        return showPreviousMessagesUseCase.loadConversations()
    }

    suspend fun submitEmail(email: String): EmailSubmitResult {
        // Blank input, including whitespace only, is reported as Blank before validation is tried.
        if (email.isBlank()) return EmailSubmitResult.Blank
        // An invalid email is never stored and no conversations are loaded.
        return if (email.isValidEmail()) storeEmailAndShowPrevious(email)
        else EmailSubmitResult.Invalid
    }
}
