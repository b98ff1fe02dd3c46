/*
 * Turns home-screen actions into view states. reduce routes each action to a handler, and most
 * handlers load or change the cached homeConfig and then call reduceEvent, which combines that
 * config with a SearchState into one HomeViewState and publishes it. Loading and searching run on
 * ioContext and come back to uiContext before publishing. homeConfig is shared mutable state
 * written by loading, tab selection, refresh and the availability check, so reduceEvent may only
 * run after a load has assigned it. Coroutines run in a GlobalScope whose handler logs uncaught
 * errors and posts Failure.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import androidx.lifecycle.LifecycleOwner
import app.beacon.state.HomeState
import app.beacon.state.SearchState
import app.chat.ChatEndInfo
import app.chat.sync.ChatAgentAvailabilityUseCase
import app.chat.ui.AgentMapper
import app.config.BeaconConfigLoader
import app.config.BeaconConfigLoader.ConfigResult
import app.config.HomeStateLoader
import app.article.usecase.SearchArticles
import app.home.HomeAction
import app.home.HomeViewState
import app.state.ViewAction
import app.state.ViewState
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.model.FocusMode
import presentation.articles.ChatUnavailableException
import presentation.articles.JobCancelledException
import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Both coroutine contexts are constructor parameters with Main and IO defaults, so every launch
 * and withContext hop below follows whatever contexts are injected.
 */
internal class HomeReducer(
    private val homeInitUseCase: HomeStateLoader,
    private val searchArticlesUseCase: SearchArticles,
    private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    private val chatState: ChatEndInfo,
    private val getConfigUseCase: BeaconConfigLoader,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Holds the latest availability check so refreshAvailability can cancel it before starting
     * another.
     */
    private var job: Job? = null
    /**
     * Assigned by loadHome and replaced by copies in selectTab, onRefresh and the availability
     * check; reading it before a successful load throws UninitializedPropertyAccessException.
     */
    lateinit var homeConfig: HomeState

    /**
     * Tracks lateinit initialization, so it stays true once any load has succeeded, even if a
     * later load fails.
     */
    private val isConfigLoaded: Boolean
        get() = ::homeConfig.isInitialized

    override fun reduce(
        action: ViewAction,
        previousState: ViewState
    ) {
        // InitHome is the only path that shows the loading state through initHomeAsync and always
        // starts with no tab.
        when (action) {
            is HomeAction.InitHome -> initHomeAsync(action.homeId, null, action.isFirst, true)
            is HomeAction.StartChat -> startChat(action.homeId, action.searchTerm)
            is HomeAction.OpenLink -> openLink(action.url)
            is HomeAction.Search -> dispatchSearch(action.term)
            is HomeAction.ShowTab -> showTab(action.tab)
            is HomeAction.LoadSearchPage -> loadSearchPage(action.term, action.page)
            is HomeAction.HomeReady -> onHomeReady()
            is HomeAction.Refresh -> onRefresh()
            is HomeAction.SelectTab -> selectTab(action.tab)
        }
    }

    /**
     * The availability check reads and copies homeConfig, so it is skipped until a config exists.
     */
    override fun onResume(owner: LifecycleOwner) {
        if (isConfigLoaded) {
            refreshAvailability()
        }
    }

    /**
     * Returns true only when the config loads, the chat has not ended and homeConfig was assigned;
     * every other path returns false, and callers publish nothing further in that case.
     */
    private suspend fun loadHome(
        homeId: String,
        tab: HomeTab?,
        isFirst: Boolean
    ): Boolean {
        return try {
            when (val result = getConfigUseCase.loadConfig()) {
                is ConfigResult.Success -> {
                    // An ended chat dispatches Ready on the UI context and stops before homeConfig
                    // is touched; this return leaves the whole function with false.
                    if (chatState.isEnded()) {
                        withContext(uiContext) {
                            dispatchEvent(HomeEvent.Ready)
                        }

                        return false
                    }

                    homeConfig = homeInitUseCase.loadHomeState(
                        signature = homeId,
                        currentTab = tab,
                        askFirst = isFirst
                    )
                    true
                }

                is ConfigResult.Error -> {
                    // Rethrown so the catch below maps config errors the same way as load errors.
                    throw result.exception
                }
            }
        } catch (e: Throwable) {
            // ChatUnavailableException gets its own view state, JobCancelledException is dropped
            // silently, and any other Throwable becomes a Failure state.
            when (e) {
                is ChatUnavailableException -> {
                    postViewState(HomeViewState.ChatUnavailable)
                }

                is JobCancelledException -> {
                }

                else -> {
                    postViewState(ViewState.Failure(e))
                }
            }

            // Return false to indicate that loading the home state was not successful.
            false
        }
    }

    private fun initHomeAsync(
        homeId: String,
        tab: HomeTab?,
        isFirst: Boolean,
        shouldShowLoading: Boolean
    ) {
        // Launched on uiContext so Loading is posted before the work moves to ioContext; the only
        // caller passes shouldShowLoading as true.
        scope.launch(uiContext) {
            if (shouldShowLoading) {
                postViewState(ViewState.Loading)
            }
            withContext(ioContext) {
                val isLoaded = loadHome(homeId, tab, isFirst)
                if (isLoaded) {
                    withContext(uiContext) {
                        // Idle selects the suggestions layout for answer configs, as traced in
                        // reduceEvent.
                        reduceEvent(SearchState.Idle)
                    }
                }
            }
        }
    }

    private fun loadSearchPage(
        term: String,
        page: Int
    ) {
        // A failing search falls into postSearchError: a failure on page 1 shows Error(term),
        // while a failure on page 3 maps to Hidden.
        scope.launch(uiContext) {
            // This posts the loading state for the search: Loading(term) for
            // page 1 and Closed for later pages, so the list stays when more pages load.
            postSearchLoading(term, page)
            try {
                val newState = withContext(ioContext) {
                    searchArticlesUseCase.search(term, page)
                }

                // Needs homeConfig to be assigned, like every reduceEvent call.
                reduceEvent(newState)
            } catch (e: Exception) {
                postSearchError(term, page)
            }
        }
    }

    private fun showTab(tab: HomeTab?) {
        // Before the config is loaded, the view falls back to Idle, since there is no home to show
        // the tab over.
        if (isConfigLoaded) {
            // A null tab is ignored once the config is loaded.
            if (tab != null) {
                dispatchEvent(HomeEvent.ShowTab(tab))
            }
        } else {
            postViewState(ViewState.Idle)
        }
    }

    /**
     * Combines the config type with the search state. AskOnly ignores the search state entirely.
     * AnswersOnly shows suggestions for Idle or Empty and search results otherwise. AskAnswers
     * with Loading("x") gives HomeContent.Search, while Idle or Empty gives HomeContent.Answers.
     */
    private fun reduceEvent(searchState: SearchState) {
        val newState = when (val config = homeConfig) {
            is HomeState.AskOnly -> {
                // Hidden only when chat is disabled and there are no previous messages to show.
                if (config.chatEnabled || config.showPreviousMessages) {
                    HomeViewState.ChatAgents(
                        showPreviousMessages = config.showPreviousMessages,
                        chatAgentsAvailable = config.chatAgentsAvailable,
                        agents = AgentMapper.map(config.agents)
                    )
                } else {
                    HomeViewState.Hidden
                }
            }

            is HomeState.AnswersOnly -> {
                when (searchState) {
                    is SearchState.Idle,
                    is SearchState.Empty ->
                        HomeViewState.ArticleList.Suggestions(
                            suggestions = config.suggestions
                        )

                    else ->
                        HomeViewState.ArticleList.Search(
                            searchState = searchState
                        )
                }
            }

            is HomeState.AskAnswers -> when (searchState) {
                is SearchState.Idle -> {
                    HomeViewState.HomeContent.Answers(
                        agents = HomeViewState.ChatAgents(
                            showPreviousMessages = config.showPreviousMessages,
                            chatAgentsAvailable = config.chatAgentsAvailable,
                            agents = AgentMapper.map(config.agents)
                        ),
                        articleList = HomeViewState.ArticleList.Suggestions(
                            suggestions = config.suggestions
                        ),
                        focusMode = config.focusMode,
                        currentTab = config.currentTab
                    )
                }

                is SearchState.Empty -> {
                    // Differs from the Idle branch only in forcing FocusMode.NEUTRAL instead of
                    // the config's focus mode.
                    HomeViewState.HomeContent.Answers(
                        agents = HomeViewState.ChatAgents(
                            showPreviousMessages = config.showPreviousMessages,
                            chatAgentsAvailable = config.chatAgentsAvailable,
                            agents = AgentMapper.map(config.agents)
                        ),
                        articleList = HomeViewState.ArticleList.Suggestions(
                            suggestions = config.suggestions
                        ),
                        focusMode = FocusMode.NEUTRAL,
                        currentTab = config.currentTab
                    )
                }

                else -> {
                    HomeViewState.HomeContent.Search(
                        agents = HomeViewState.ChatAgents(
                            showPreviousMessages = config.showPreviousMessages,
                            chatAgentsAvailable = config.chatAgentsAvailable,
                            agents = AgentMapper.map(config.agents)
                        ),
                        articleList = HomeViewState.ArticleList.Search(
                            searchState = searchState
                        ),
                        focusMode = config.focusMode,
                        currentTab = config.currentTab
                    )
                }
            }
        }

        publishState(newState)
    }

    private fun dispatchSearch(term: String) {
        dispatchEvent(HomeEvent.Search(term))
    }

    /**
     * Posts Loading right away on the calling thread, then reloads the home with no tab and
     * isFirst false. Unlike loadSearchPage, exceptions from the search are not caught here, so
     * they reach CoroutineErrorHandler and become Failure.
     */
    private fun startChat(
        homeId: String,
        searchTerm: String
    ) {
        postViewState(ViewState.Loading)
        scope.launch(ioContext) {
            val isLoaded = loadHome(homeId, null, false)
            if (!isLoaded) {
                // If the home was not loaded, return to avoid further execution.
                return@launch
            }
            withContext(uiContext) {
                // Page 1 is passed so the search shows Loading(searchTerm) rather than Closed.
                postSearchLoading(searchTerm, 1)
            }
            val newState = withContext(ioContext) {
                // Only the query is passed, so the page comes from the search use case's default.
                searchArticlesUseCase.search(query = searchTerm)
            }

            withContext(uiContext) {
                reduceEvent(newState)
            }
        }
    }

    /**
     * Only an AskAnswers config has tabs. The new tab is stored first, and refreshAvailability
     * then copies it into the visible HomeContent. If the current view is neither HomeContent nor
     * ChatAgents, the tab is stored but shows only on the next reduceEvent.
     */
    private fun selectTab(tab: HomeTab) {
        if (!isConfigLoaded) return
        val homeStateAskAnswers =
            homeConfig as? HomeState.AskAnswers ?: return // Do nothing
        // Reference inequality: an equal but distinct tab instance still counts as a change
        // and triggers a refresh.
        if (homeStateAskAnswers.currentTab !== tab) {
            homeConfig = homeStateAskAnswers.copy(
                currentTab = tab
            )
            refreshAvailability()
        }
    }

    private fun openLink(url: String) {
        externalLinkHandler.open(url)
    }

    private fun postSearchError(
        searchTerm: String,
        page: Int
    ) {
        // For example, a failure on page 2 gives Hidden, while a failure on page 1 gives
        // Error(searchTerm).
        val newState = if (page > 1) {
            SearchState.Hidden
        } else {
            SearchState.Error(searchTerm)
        }

        reduceEvent(newState)
    }

    private fun postSearchLoading(
        searchTerm: String,
        page: Int
    ) {
        val newState = if (page > 1) {
            SearchState.Closed
        } else {
            SearchState.Loading(searchTerm)
        }
        reduceEvent(newState)
    }

    private fun onHomeReady() {
        reduceEvent(SearchState.Empty)
    }

    /**
     * Coroutines started here are not tied to any lifecycle; uncaught exceptions go to
     * CoroutineErrorHandler.
     */
    private val scope = GlobalScope + CoroutineErrorHandler()

    /**
     * An inner class, so the handler can call the reducer's postViewState.
     */
    private inner class CoroutineErrorHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            Timber.e(exception, "CoroutineExceptionHandler caught: $exception")
            // Runs for failures that escape a launch, such as an uncaught search exception in
            // startChat.
            postViewState(ViewState.Failure(exception))
        }
    }

    // region Chat Agents Availability Check
    private fun refreshAvailability() {
        // Updates homeConfig and the view's agents together, and takes currentTab from homeConfig
        // so a tab chosen in selectTab appears. The casts rely on reduceEvent building HomeContent
        // only from an AskAnswers config.
        fun HomeViewState.HomeContent.refreshAvailability(chatAgentsAvailable: Boolean): HomeViewState.HomeContent =
            when (this) {
                is HomeViewState.HomeContent.Answers -> {
                    homeConfig =
                        (homeConfig as HomeState.AskAnswers).copy(chatAgentsAvailable = chatAgentsAvailable)
                    this.copy(
                        agents = this.agents.copy(
                            chatAgentsAvailable = chatAgentsAvailable
                        ),
                        currentTab = (homeConfig as HomeState.AskAnswers).currentTab
                    )
                }

                is HomeViewState.HomeContent.Search -> {
                    homeConfig =
                        (homeConfig as HomeState.AskAnswers).copy(chatAgentsAvailable = chatAgentsAvailable)
                    this.copy(
                        agents = this.agents.copy(
                            chatAgentsAvailable = chatAgentsAvailable
                        ),
                        currentTab = (homeConfig as HomeState.AskAnswers).currentTab
                    )
                }
            }

        // Read here only to decide whether to check at all; the coroutine reads the state again
        // once the check returns.
        val viewState = getCurrentViewState()
        when (viewState) {
            is HomeViewState.HomeContent,
            is HomeViewState.ChatAgents -> {
                // Do nothing
            }

            else -> {
                // Not interested on performing this when there isn't a ChatAgents
                // available in the current view
                return
            }
        }

        // The previous check is cancelled with JobCancelledException, the cause loadHome also
        // ignores.
        job?.cancel(cause = JobCancelledException())
        // The view state current when isAvailable returns is the one updated, so a state posted
        // while it suspends (search results, a selected tab) is kept.
        job = scope.launch(uiContext) {
            // Suspends on uiContext; the view state is read again afterwards because it may have
            // changed in the meantime.
            val isAvailable = chatAgentAvailabilityUseCase.isAvailable()

            // reduceEvent builds a top-level ChatAgents only from an AskOnly config, which this
            // cast relies on.
            val newViewState: HomeViewState? = when (val viewState = getCurrentViewState()) {
                is HomeViewState.ChatAgents -> viewState.copy(
                    chatAgentsAvailable = isAvailable
                ).also {
                    homeConfig = (homeConfig as HomeState.AskOnly).copy(
                        chatAgentsAvailable = isAvailable
                    )
                }

                is HomeViewState.HomeContent -> viewState.refreshAvailability(isAvailable)

                else -> null
            }

            if (newViewState != null) {
                withContext(uiContext) {
                    postViewState(newViewState)
                }
            }
        }
    }
    // endregion

    private fun onRefresh() {
        // Turns on previous messages for both chat configs and leaves AnswersOnly unchanged.
        // Republishing with Idle then replaces any shown search results with the default layout;
        // for example, AskAnswers showing results returns to Answers with suggestions.
        when (val eventState = homeConfig) {
            is HomeState.AskAnswers -> {
                homeConfig = eventState.copy(showPreviousMessages = true)
            }

            is HomeState.AskOnly -> {
                homeConfig = eventState.copy(showPreviousMessages = true)
            }

            else -> Unit
        }
        reduceEvent(SearchState.Idle)
    }
}
