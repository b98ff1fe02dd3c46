package com.melvinia.beacon.internal.presentation.common

import androidx.appcompat.app.AppCompatActivity
import app.di.KoinScope
import app.navigation.ActivityPolicy
import org.koin.core.component.inject
import presentation.articles.ActivityTransitions

/** The base of the library's screens: Back goes through the library's ActivityPolicy. */
abstract class BaseBeaconActivity : AppCompatActivity(), KoinScope {
    /**
     * Resolved on first use, through the screen's Koin scope.
     */
    private val activityPolicy: ActivityPolicy by inject()

    /** Leaves the screen, sliding back the way it came. */
    fun close() {
        // The screen finishes first; the closing transition then applies to it as it leaves.
        finish()
        ActivityTransitions.closeTransition(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        activityPolicy.handleBackPress(this)
    }
}
