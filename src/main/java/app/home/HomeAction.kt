package app.home

import app.state.ViewAction
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab

/** What the home screen asks its reducer to do; homeId is the signature, isFirst asks first. */
sealed class HomeAction : ViewAction {
    data class InitHome(val homeId: String, val isFirst: Boolean) : HomeAction()
    data class StartChat(val homeId: String, val searchTerm: String) : HomeAction()
    data class OpenLink(val url: String) : HomeAction()
    data class Search(val term: String) : HomeAction()
    /**
     * Unlike SelectTab, the tab may be null here.
     */
    data class ShowTab(val tab: HomeTab?) : HomeAction()
    data class LoadSearchPage(val term: String, val page: Int) : HomeAction()
    /**
     * HomeReady and Refresh carry no data, so each is one shared object.
     */
    object HomeReady : HomeAction()
    object Refresh : HomeAction()
    data class SelectTab(val tab: HomeTab) : HomeAction()
}
