package app.config

import app.article.usecase.GetArticleSuggestions
import app.beacon.state.HomeState
import app.chat.sync.ChatAgentAvailabilityUseCase
import app.conversation.ConversationRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.model.FocusMode
import java.io.IOException
import presentation.articles.ChatUnavailableException

/**
 * Loader for home state based on configuration
 */
internal class HomeStateLoader(
    private val datastore: BeaconDatastore,
    private val conversationRepository: ConversationRepository,
    private val identifyCustomerUseCase: CustomerIdentifier,
    private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase,
    private val articleSuggestionsUseCase: GetArticleSuggestions,
    private val configUseCase: BeaconConfigLoader
) {

    /**
     * Loads the appropriate home state based on configuration
     */
    @Throws(IOException::class, ChatUnavailableException::class)
    suspend fun loadHomeState(
        signature: String,
        currentTab: HomeTab?,
        askFirst: Boolean
    ): HomeState {
        // Update datastore signature if needed
        if (signature.isNotBlank()) {
            // A blank signature leaves the stored one untouched, but the blank value is still
            // passed into the returned state.
            datastore.signature = signature
        }

        // Get config - throw exception if it fails
        val beaconConfig = when (val configResult = configUseCase.loadConfig()) {
            is BeaconConfigLoader.ConfigResult.Success -> configResult.beaconConfig
            is BeaconConfigLoader.ConfigResult.Error -> throw configResult.exception
        }

        // Identify customer
        identifyCustomerUseCase.identifyCustomer()

        // Load agents if messaging enabled
        val agents = if (beaconConfig.messagingEnabled) {
            // Agents are fetched only for the messaging branches; with messaging off the list
            // stays empty and is never used.
            conversationRepository.getAgents()
        } else {
            emptyList()
        }

        // Determine focus mode: askFirst overrides config
        val focusMode = if (askFirst) FocusMode.ASK_FIRST else beaconConfig.display.focusMode
        
        // Determine current tab - if not specified, derive it from the focus mode
        val selectedTab = currentTab ?: if (focusMode == FocusMode.ASK_FIRST) HomeTab.ASK else HomeTab.ANSWER

        // Route to appropriate loader based on config
        return when {
            // Checked first because the messaging-only and docs-only branches below would also
            // match when both are enabled.
            beaconConfig.messagingEnabled && beaconConfig.docsEnabled -> {
                loadSuggestionsState(signature, selectedTab, focusMode, beaconConfig.messaging.chatEnabled, agents)
            }
            beaconConfig.messagingEnabled -> {
                loadChatState(signature, beaconConfig.messaging.chatEnabled, agents)
            }
            beaconConfig.docsEnabled -> {
                loadArticleSuggestions(signature)
            }
            else -> {
                // Reached only when neither messaging nor docs is enabled, leaving no home screen
                // to show.
                throw ChatUnavailableException()
            }
        }
    }

    /**
     * Loads AskAnswers state when both docs and messaging are enabled
     */
    private suspend fun loadSuggestionsState(
        signature: String,
        currentTab: HomeTab,
        focusMode: FocusMode,
        chatEnabled: Boolean,
        agents: List<BeaconAgent>
    ): HomeState {
        // The availability check runs before the previous-conversation lookup and article fetch; a
        // failure here stops the rest of the load.
        val agentAvailableForChat = checkChatAvailable(chatEnabled)

        // Stored before the AskAnswers state is built because shouldShowPreviousMessages reads it
        // back from the datastore.
        datastore.hasPreviousConversations = checkPreviousConversations()

        val suggestions = mapToArticleUIs(articleSuggestionsUseCase.getSuggestions())

        return HomeState.AskAnswers(
            currentTab = currentTab,
            suggestions = suggestions,
            agents = agents,
            showPreviousMessages = shouldShowPreviousMessages(),
            chatAgentsAvailable = agentAvailableForChat,
            focusMode = focusMode,
            signature = signature
        )
    }

    /**
     * Loads AnswersOnly state when only docs is enabled
     */
    private suspend fun loadArticleSuggestions(signature: String): HomeState {
        // Any failure from the suggestions request propagates to the caller; there is no
        // empty-list fallback.
        val suggestions = mapToArticleUIs(articleSuggestionsUseCase.getSuggestions())
        return HomeState.AnswersOnly(
            suggestions = suggestions,
            signature = signature
        )
    }

    /**
     * Loads AskOnly state when only messaging is enabled
     */
    private suspend fun loadChatState(
        signature: String,
        chatEnabled: Boolean,
        agents: List<BeaconAgent>
    ): HomeState {
        // Must run before shouldShowPreviousMessages on the next line, which reads the stored flag
        // rather than the return value.
        datastore.hasPreviousConversations = checkPreviousConversations()
        val showPreviousMessages = shouldShowPreviousMessages()
        val agentAvailableForChat = checkChatAvailable(chatEnabled)

        return HomeState.AskOnly(
            showPreviousMessages = showPreviousMessages,
            chatAgentsAvailable = agentAvailableForChat,
            chatEnabled = chatEnabled,
            agents = agents,
            signature = signature
        )
    }

    /**
     * Checks if an agent is available for chat
     * Returns false if chat is disabled in config
     */
    private suspend fun checkChatAvailable(chatEnabled: Boolean): Boolean {
        // Skips the availability request entirely when chat is off in config, so availability is
        // never reported true for disabled chat.
        if (!chatEnabled) return false
        return chatAgentAvailabilityUseCase()
    }

    /**
     * Checks if user has previous conversations (for displaying "Previous messages" link)
     */
    private suspend fun checkPreviousConversations(): Boolean {
        // Without an email there is nothing to look up, so no request is made and the answer is
        // false.
        if (!datastore.userHasEmail()) {
            return false
        }

        // Any count above zero counts as having previous conversations; zero or a negative count
        // gives false.
        return conversationRepository.countPreviousConversations() > 0
    }

    /**
     * Determines if previous messages should be shown (records exist and feature enabled)
     */
    private fun shouldShowPreviousMessages(): Boolean {
        // Reads the flag written just before by checkPreviousConversations, so every caller must
        // set datastore.hasPreviousConversations first or this returns a stale value.
        return datastore.enablePreviousMessages && datastore.hasPreviousConversations
    }

    /**
     * Maps API articles to UI articles
     */
    private fun mapToArticleUIs(articles: List<ArticleApi>): List<ArticleUI> {
        return articles.map { ArticleUI.fromApi(it) }
    }
}
