/*
 * Models the home screen's state. Hidden and ChatUnavailable carry nothing, ChatAgents is the ask
 * part alone, ArticleList is the answers part alone, and HomeContent joins both under a current
 * tab. Both HomeContent cases carry the same abstract fields, so a renderer can read agents, list
 * and tab without knowing which case it holds.
 */
package app.home

import app.beacon.state.SearchState
import app.state.ViewState
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.model.FocusMode

/** What the home screen shows: the ask part, the answers part, or both as tabs. */
sealed class HomeViewState : ViewState {
    object ChatUnavailable : HomeViewState()
    object Hidden : HomeViewState()

    /**
     * agents is the chat UI's model. It is written fully qualified because the simple name
     * ChatAgents is taken by this class.
     */
    data class ChatAgents(
        val showPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val agents: app.chat.ui.ChatAgents
    ) : HomeViewState()

    /**
     * Holds either article suggestions or a search state, never both at once.
     */
    sealed class ArticleList : HomeViewState() {
        data class Suggestions(val suggestions: List<ArticleUI>) : ArticleList()
        data class Search(val searchState: SearchState) : ArticleList()
    }

    sealed class HomeContent : HomeViewState() {
        abstract val agents: ChatAgents
        abstract val articleList: ArticleList
        abstract val currentTab: HomeTab

        data class Answers(
            override val agents: ChatAgents,
            override val articleList: ArticleList,
            val focusMode: FocusMode,
            override val currentTab: HomeTab
        ) : HomeContent()

        data class Search(
            override val agents: ChatAgents,
            override val articleList: ArticleList,
            val focusMode: FocusMode,
            override val currentTab: HomeTab
        ) : HomeContent()
    }
}
