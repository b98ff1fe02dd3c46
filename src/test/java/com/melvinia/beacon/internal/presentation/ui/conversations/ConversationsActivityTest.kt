/*
 * Tests the conversations list screen under Robolectric in two parts. The first is the email gate,
 * which shows when the datastore holds no email. The second is the paged list, loaded through a
 * Koin-injected ApiClient. subjects lays the list out by hand and reads each row's subject,
 * skipping rows that have none, such as the loading row. submit types into the gate and presses
 * its button. The second test swaps in its own ApiClient, so it controls the page size, when page
 * 2 arrives, and the empty result.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.PagingApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.CompletableDeferred
import mock.ApiClient
import mock.MockBeaconApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationsActivityTest : KoinComponent {
    private fun open() = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()

    private fun ConversationsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ConversationsActivity.subjects(): List<String> {
        val list = findViewById<RecyclerView>(R.id.conversationsList)
        list.measure(0, 0)
        // Measuring and laying out by hand makes the RecyclerView create its rows here; mapNotNull
        // drops rows that lack a subject view.
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.conversationSubject)?.text?.toString() }
    }

    private fun ConversationsActivity.submit(email: String) {
        findViewById<EditText>(R.id.conversationsEmail).setText(email)
        findViewById<View>(R.id.conversationsEmailSubmit).performClick()
    }

    @Test
    fun withoutAnEmailItAsksForOneRefusingBlankAndInvalidOnesThenListsTheConversations() {
        val screen = open()
        awaitUntil { screen.findViewById<View>(R.id.conversationsEmailGate).visibility == View.VISIBLE }
        assertEquals("Confirm your email address to view your conversations.", screen.text(R.id.conversationsEmailPrompt))

        // A blank entry and one with no domain both keep the error showing and store nothing, as
        // the datastore check below confirms.
        screen.submit(" ")
        awaitUntil { screen.text(R.id.conversationsEmailError) == "Please use a valid email address" }
        screen.submit("harry@")
        awaitUntil { screen.text(R.id.conversationsEmailError) == "Please use a valid email address" }
        assertEquals(false, get<BeaconDatastore>().userHasEmail())

        // A valid email hides the gate and loads the mock's two conversations.
        screen.submit("harry@example.com")
        awaitUntil { screen.subjects() == listOf("Mock I need help!", "I need help!") }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.conversationsEmailGate).visibility)
    }

    @Test
    fun theListLoadsTheNextPageOnScrollingAndAnEmptyListSaysSo() {
        var conversations = 8
        val nextPage = CompletableDeferred<Unit>()
        loadKoinModules(module {
            single<ApiClient> {
                object : ApiClient by MockBeaconApi(get()) {
                    /**
                     * The count is read before page 2 waits on nextPage. Each page then has that
                     * many items with ids page.index, and paging reports two pages. Item 0 has no
                     * subject.
                     */
                    override suspend fun getConversations(page: Int) = BeaconConversationsApi(List(conversations.also { if (page > 1) nextPage.await() }) {
                        ConversationPreviewApi("$page.$it", 1, if (it == 0) null else "Subject $page.$it",
                            ConversationThreadPreviewApi(preview = "", createdAt = "2015-06-12T11:39:00Z", createdBy = null), null)
                    }, PagingApi(page, 2))
                }
            }
        })
        // With an email already stored, the gate is skipped.
        get<BeaconDatastore>().email = "harry@example.com"
        val screen = open()
        awaitUntil { screen.subjects().size == 8 }
        // The first item has no subject, so its row shows its creation date instead.
        assertEquals("Jun 12, 2015", screen.subjects()[0])

        // Position 8 lies past the eight loaded items, so reaching it asks for page 2. That answer
        // is held until nextPage completes, and the loading row stays visible meanwhile.
        screen.findViewById<RecyclerView>(R.id.conversationsList).scrollToPosition(8)
        awaitUntil { screen.findViewById<View>(R.id.conversationsLoading).visibility == View.VISIBLE }
        nextPage.complete(Unit)
        awaitUntil { screen.subjects().size == 16 }
        assertEquals("Subject 2.7", screen.subjects().last())

        // A fresh screen that gets zero items shows the empty message; nextPage is already
        // complete, so nothing blocks.
        conversations = 0
        val empty = open()
        awaitUntil { empty.text(R.id.conversationsMessage) == "No previous messages were found." }
    }
}
