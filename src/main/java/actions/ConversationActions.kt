package actions

import app.state.ViewAction

/** What the previous conversations screen asks for when it opens and at its email gate. */
sealed class ConversationAction : ViewAction {
    object LoadInitialMessages : ConversationAction()
    /**
     * The email is carried as typed; nothing here checks it.
     */
    data class SetEmail(val email: String) : ConversationAction()
}

/** Asks for a further page of the previous conversations. */
sealed class ConversationListAction : ViewAction {
    /**
     * count is carried as given; nothing here bounds it.
     */
    data class ShowPreviousMessages(val count: Int) : ConversationListAction()
}
