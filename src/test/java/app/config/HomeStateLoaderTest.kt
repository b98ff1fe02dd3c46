/*
 * Checks how the home state and the beacon config are chosen from a given config. HomeStateLoader
 * and BeaconConfigLoader are built by hand over the Koin ConversationRepository, with getConfig
 * replaced. load runs loadHomeState inside runTest and returns either the state or the
 * ChatUnavailableException it threw. So each check can cast or type-test a single value.
 */
package app.config

import app.article.usecase.GetArticleSuggestions
import app.beacon.state.HomeState
import app.chat.sync.ChatAgentAvailabilityUseCase
import app.conversation.ConfigSource
import app.conversation.ConversationRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.model.FocusMode
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import presentation.articles.ChatUnavailableException

@RunWith(RobolectricTestRunner::class)
class HomeStateLoaderTest : KoinComponent {
    private val datastore: BeaconDatastore = get()
    /**
     * Docs, messaging and chat are all on here. The tests derive the other cases from it with
     * copy.
     */
    private val both = BeaconConfigApi(id = "b", docsEnabled = true, messagingEnabled = true,
        messaging = MessagingConfigApi(chatEnabled = true))

    /** The app's repository over the mock API, with the config (by source) that a test gives. */
    private fun repository(config: (ConfigSource) -> BeaconConfigApi) =
        object : ConversationRepository by get<ConversationRepository>() {
            // Kotlin delegation forwards every other call to the Koin repository. Only getConfig
            // answers from the lambda, which may depend on the source.
            override suspend fun getConfig(source: ConfigSource) = config(source)
        }

    private fun load(config: BeaconConfigApi, askFirst: Boolean = false): Any {
        val repository = repository { config }
        val loader = HomeStateLoader(datastore, repository, CustomerIdentifier(datastore, get()),
            ChatAgentAvailabilityUseCase(repository),
            GetArticleSuggestions(datastore, repository, BeaconArticlesSuggestionConverter()), BeaconConfigLoader(repository))
        var state: Any = Unit
        // The third argument is the ask-first flag. Only ChatUnavailableException is caught, so
        // any other failure still fails the test.
        runTest { state = try { loader.loadHomeState("", null, askFirst) } catch (e: ChatUnavailableException) { e } }
        return state
    }

    @Test
    fun theConfigDecidesWhatTheHomeShowsAndWhichTabComesFirst() {
        assertEquals(HomeTab.ANSWER, (load(both) as HomeState.AskAnswers).currentTab)
        assertEquals(HomeTab.ASK, (load(both, askFirst = true) as HomeState.AskAnswers).currentTab)
        val askFirst = both.copy(display = DisplayConfigApi(focusMode = FocusMode.ASK_FIRST))
        // The answers tab comes first by default. Asking first puts the ask tab first, whether it
        // comes from the argument or from a config focus mode of ASK_FIRST.
        assertEquals(HomeTab.ASK, (load(askFirst) as HomeState.AskAnswers).currentTab)
        assertTrue(load(both.copy(docsEnabled = false)) is HomeState.AskOnly)
        assertEquals(5, (load(both.copy(messagingEnabled = false)) as HomeState.AnswersOnly).suggestions.size)
        // Docs off gives AskOnly. Messaging off gives AnswersOnly with five suggestions. Both off
        // gives the exception.
        assertTrue(load(both.copy(docsEnabled = false, messagingEnabled = false)) is ChatUnavailableException)
    }

    @Test
    fun anInvalidCachedConfigFallsBackToTheRemoteOneAndAnInvalidRemoteOneFails() {
        // Only the cache holds an invalid config, so loading from CACHE still succeeds, with the
        // config from the other source.
        val loader = BeaconConfigLoader(repository { if (it == ConfigSource.CACHE) invalidBeacon else both })
        val invalid = BeaconConfigLoader(repository { invalidBeacon })
        runTest {
            assertEquals(BeaconConfigLoader.ConfigResult.Success(both), loader.loadConfig(ConfigSource.CACHE))
            // When every source is invalid, loadConfig with its default source returns an Error
            // that carries ConfigInvalidException instead of throwing.
            assertTrue((invalid.loadConfig() as BeaconConfigLoader.ConfigResult.Error).exception is ConfigInvalidException)
        }
    }
}
