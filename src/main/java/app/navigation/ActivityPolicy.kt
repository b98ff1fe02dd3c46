/*
 * Decides from the concrete activity type whether a Beacon screen may be closed, and routes back
 * presses to the activity's own close().
 */
package app.navigation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.common.BaseBeaconActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity

internal class ActivityPolicy(private val datastore: BeaconDatastore) {

    fun isClosable(currentActivity: BaseBeaconActivity): Boolean =
        when (currentActivity) {
            is SendMessageActivity -> {
                // SendMessageActivity is closable only when docs are enabled or previous
                // conversations exist; HomeActivity never is; any other screen always is.
                datastore.docsEnabled || datastore.hasPreviousConversations
            }
            is HomeActivity -> false
            else -> true
        }

    /**
     * close() is called for its side effect. The press is always reported as handled.
     */
    fun handleBackPress(currentActivity: BaseBeaconActivity): Boolean = currentActivity.close().let { true }
}
