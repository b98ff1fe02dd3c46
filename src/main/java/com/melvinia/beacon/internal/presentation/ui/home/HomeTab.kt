package com.melvinia.beacon.internal.presentation.ui.home

/**
 * The tabs of the home screen: the answers (articles) and the ways to ask.
 */
enum class HomeTab { ANSWER, ASK }
