/*
 * Holds the three shapes of home screen data as sealed variants, so a when over HomeState can be
 * exhaustive without an else branch.
 */
package app.beacon.state

import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.model.FocusMode

sealed class HomeState {

    /**
     * Only this variant carries a current tab and a focus mode, alongside both suggestions and
     * agents.
     */
    data class AskAnswers(
        val currentTab: HomeTab,
        val suggestions: List<ArticleUI>,
        val agents: List<BeaconAgent>,
        val showPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val focusMode: FocusMode,
        val signature: String
    ) : HomeState()

    data class AnswersOnly(
        val suggestions: List<ArticleUI>,
        val signature: String
    ) : HomeState()

    /**
     * Only this variant has a chatEnabled flag, kept separate from chatAgentsAvailable.
     */
    data class AskOnly(
        val showPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val chatEnabled: Boolean,
        val agents: List<BeaconAgent>,
        val signature: String
    ) : HomeState()
}
