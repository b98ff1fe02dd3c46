package com.melvinia.beacon.internal.presentation.ui.home

import app.state.ViewEvent

/** One-shot events from the home reducer to its screen. */
sealed class HomeEvent : ViewEvent {
    object Ready : HomeEvent()
    data class ShowTab(val tab: HomeTab) : HomeEvent()
    /**
     * The screen keeps the term for later pages and loads page 1.
     */
    data class Search(val term: String) : HomeEvent()
}
