/*
 * Checks which screens ActivityPolicy lets the user close, and that back press finishes the
 * conversations list. The home and contact form activities are only created. The list is taken
 * through setup before its back press.
 */
package app.navigation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityPolicyTest : KoinComponent {
    @Test
    fun onlyTheContactFormDependsOnDocsOrEarlierConversationsAndBackLeavesTheScreen() {
        val policy = get<ActivityPolicy>()
        val form = Robolectric.buildActivity(SendMessageActivity::class.java).get()
        assertFalse(policy.isClosable(Robolectric.buildActivity(HomeActivity::class.java).get()))
        assertFalse(policy.isClosable(form))
        // Recording earlier conversations in the datastore turns the same form instance closable.
        get<BeaconDatastore>().hasPreviousConversations = true
        assertTrue(policy.isClosable(form))

        val list = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        assertTrue(policy.isClosable(list))
        // onBackPressed is deprecated, so its warning is suppressed. Afterwards the activity must
        // report that it is finishing.
        @Suppress("DEPRECATION")
        list.onBackPressed()
        assertTrue(list.isFinishing)
    }
}
