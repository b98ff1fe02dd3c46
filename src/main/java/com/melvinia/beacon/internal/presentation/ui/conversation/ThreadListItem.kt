package com.melvinia.beacon.internal.presentation.ui.conversation

import app.beacon.state.BeaconThreadUi

/** A row of a conversation: a thread, or older threads collapsed into one row until expanded. */
sealed class ThreadListItem {
    data class ThreadItem(val thread: BeaconThreadUi) : ThreadListItem()
    /**
     * Each hidden thread stays a ThreadItem, so expanding can show them as ordinary rows.
     */
    data class CollapsedThreads(val threads: List<ThreadItem>) : ThreadListItem()
}
