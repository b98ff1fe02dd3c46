/*
 * Tests the home screen under Robolectric: the Answers tab with suggestions and paged search, the
 * Ask tab with agents and its chat and message buttons, and how home reacts to results from the
 * screens it starts. PagedApi, loaded into Koin when open is asked to, serves eight search results
 * a page over two pages. It also gates getAgents on agentsAnswer and agentsOnline, which tests
 * change mid-run. Child screens are built by hand from the intents home starts, and their results
 * go back through receiveResult. The last two tests run a ChatServer and end a chat while its
 * screen is closed. They check that home first shows that end and then starts a fresh chat.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.timeline.TimelineEventHistory
import app.chat.ChatEndInfo
import app.di.BeaconKoin
import chatserver.ChatServer
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.ui.chat.lineItems
import com.melvinia.beacon.internal.presentation.ui.chat.openChat
import com.melvinia.beacon.internal.presentation.ui.chat.received
import com.melvinia.beacon.internal.presentation.ui.chat.send
import com.melvinia.beacon.internal.presentation.ui.chat.text
import com.melvinia.beacon.internal.presentation.ui.chat.leaveAChatWithAnAgent
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.PagingApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.ui.R
import mock.ApiClient
import mock.MockBeaconApi
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : KoinComponent {
    /**
     * Read on each getAgents call, so setting it false empties the next answer.
     */
    private var agentsOnline = true
    /**
     * Starts completed, so getAgents answers at once; a test replaces it with an open deferred to
     * hold the agents check.
     */
    private var agentsAnswer = CompletableDeferred(Unit)

    /** The mock API with eight results a page over two pages, and agents that can go offline. */
    private inner class PagedApi(private val mock: MockBeaconApi) : ApiClient by mock {
        // Waits on agentsAnswer before reading agentsOnline, so the answer reflects the online
        // state when the deferred completes, not when the call began.
        override suspend fun getAgents(): List<BeaconAgent> = agentsAnswer.await().let { if (agentsOnline) mock.getAgents() else emptyList() }

        // The query nothing returns no results. Any other query gives eight results titled query
        // page.index, so page 2 ends at mail 2.7.
        override suspend fun searchArticles(query: String, page: Int) = ArticleSearchResponseApi(
            if (query == "nothing") emptyList()
            else List(8) { ArticleApi.ArticleDocPreview("$page.$it", "$query $page.$it", "text", "http://docs.test/$it") },
            PagingApi(page, 2)
        )
    }

    /**
     * The module must load before the activity is built, so the first API calls already reach
     * PagedApi; waiting for the tabs means the first load is done.
     */
    private fun open(pagedApi: Boolean = false): ActivityController<HomeActivity> {
        if (pagedApi) loadKoinModules(module { single<ApiClient> { PagedApi(MockBeaconApi(get())) } })
        val intent = HomeActivity.newIntent(RuntimeEnvironment.getApplication(), "")
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().also { home ->
            awaitUntil { home.get().visible(R.id.homeTabs) }
        }
    }

    private fun HomeActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.homeArticles)
        list.measure(0, 0)
        // Laying out by hand creates the rows. Each row becomes its article title, the footer's
        // can't-find text, or loading, since the loading row's view may not be a TextView.
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            (it.findViewById<TextView>(R.id.articleTitle) ?: it.findViewById(R.id.cantFindAnswerText)
                ?: it.findViewById(R.id.beacon_list_loading) as? TextView)?.text?.toString() ?: "loading"
        }
    }

    private fun HomeActivity.search(term: String) {
        // The search runs on the keyboard's search action, not on each keystroke.
        findViewById<EditText>(R.id.homeSearch).apply { setText(term) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun HomeActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun homeOpensOnTheAnswersTabWithSuggestionsWhichTurningKeepsAndTheAskTabShowsAgentsChatAndMessagesSent() {
        // recreate rebuilds the activity as on a configuration change, so the checks below show
        // that the tab and the suggestions survive it.
        val home = open().recreate().get()
        awaitUntil { home.visible(R.id.homeTabs) }
        val tabs = home.findViewById<TabLayout>(R.id.homeTabs)

        assertTrue(home.visible(R.id.homeTabs))
        assertEquals(HomeTab.ANSWER.ordinal, tabs.selectedTabPosition)
        assertEquals(listOf("Mock working with variables", "Forward from Outlook.com and Office365",
            "Enable and respond to email notifications", "Supportly", "BBC News"), home.rows())
        // Rows 0 and 3 exist only because rows() above has already laid the list out.
        val list = home.findViewById<RecyclerView>(R.id.homeArticles) // the link icon shows on links only
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(0, 3).map { list.getChildAt(it).findViewById<View>(R.id.articleLinkIcon).visibility })
        tabs.getTabAt(HomeTab.ASK.ordinal)!!.select()
        assertTrue(home.visible(R.id.homeAsk) && home.visible(R.id.homeChatButton) && home.visible(R.id.homeAgents))
        assertEquals("Message", home.findViewById<Button>(R.id.homeMessageButton).text.toString())

        // Once the form has sent a message, "Previous messages" shows and opens the list.
        assertFalse(home.visible(R.id.homePreviousMessages))
        home.findViewById<Button>(R.id.homeMessageButton).performClick()
        // The form is started for a result. Building it from that same intent and passing its
        // result code back lets home react as it would after a real send.
        val sending = shadowOf(home).nextStartedActivityForResult.intent
        val form = Robolectric.buildActivity(SendMessageActivity::class.java, sending).setup().get()
        awaitUntil { form.findViewById<View>(R.id.messageForm).visibility == View.VISIBLE }
        listOf(R.id.messageNameLayout to "Ann", R.id.messageEmailLayout to "ann@example.com", R.id.messageSubjectLayout to "Printer",
            R.id.messageTextLayout to "It jams").forEach { (id, text) -> form.findViewById<TextInputLayout>(id).editText!!.setText(text) }
        form.findViewById<LinearLayout>(R.id.messageCustomFields).getChildAt(1).findViewById<Spinner>(R.id.customFieldOptions).setSelection(1)
        form.findViewById<View>(R.id.messageSend).performClick()
        // Waiting for the sent view makes sure the form's result code is set before it is handed
        // to home.
        awaitUntil { form.findViewById<View>(R.id.messageSent).visibility == View.VISIBLE }
        shadowOf(home).receiveResult(sending, shadowOf(form).resultCode, null)
        awaitUntil { home.visible(R.id.homePreviousMessages) }
        home.findViewById<View>(R.id.homePreviousMessages).performClick()
        assertEquals(ConversationsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchShowsResultsPageByPageThenTheFooterThatOpensTheContactFormAndKeepsTheSearch() {
        // Cleared so that recent() holds only this test's searches.
        TimelineEventHistory.clear()
        val home = open(pagedApi = true).get()
        home.search("mail")
        awaitUntil { home.rows().firstOrNull() == "mail 1.0" }
        // Page 1 of 2 ends with the loading row.
        assertEquals("loading", home.rows().last())

        // Position 8 is the loading row, and bringing it into view loads page 2. That gives 16
        // results plus the footer: 17 rows, with mail 2.7 at index 15.
        home.findViewById<RecyclerView>(R.id.homeArticles).scrollToPosition(8)
        awaitUntil { home.rows().size == 17 }
        assertEquals("mail 2.7", home.rows()[15])
        assertEquals("We couldn't find any articles that match your question. Try searching a broader term or Get in Touch",
            home.rows().last())
        // Two pages of one search still record a single Search event.
        assertEquals(listOf(TimelineEvent.Search("mail")), TimelineEventHistory.recent())

        home.search("nothing")
        // No results leave only the footer row.
        awaitUntil { home.rows().size == 1 }
        home.findViewById<RecyclerView>(R.id.homeArticles).getChildAt(0)
            .findViewById<Button>(R.id.cantFindAnswerButton).performClick()
        assertEquals(SendMessageActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun theAskTabRefreshesAgentsOnResumeAndRowsOpenTheReaderOrTheLink() {
        val controller = open(pagedApi = true)
        val home = controller.get()
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(HomeTab.ASK.ordinal)!!.select()
        agentsOnline = false
        // Pausing and resuming fetches the agents again, and with none online the chat button
        // hides.
        controller.pause().resume()
        awaitUntil { !home.visible(R.id.homeChatButton) }

        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(HomeTab.ANSWER.ordinal)!!.select()
        // Called only to lay out the list, so that its children exist to click.
        home.rows()
        home.findViewById<RecyclerView>(R.id.homeArticles).getChildAt(3).performClick()
        // The link row's view intent is read from the application's record of started activities.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://supportly.example", opened.action to opened.dataString)

        home.findViewById<RecyclerView>(R.id.homeArticles).getChildAt(0).performClick()
        val reader = shadowOf(home).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, reader.component!!.className)
        // An OK result carrying tab ASK makes home switch to the Ask tab.
        shadowOf(home).receiveResult(reader, Activity.RESULT_OK, Intent().putExtra("tab", "ASK"))
        awaitUntil { home.visible(R.id.homeAsk) }
    }

    @Test
    fun aSearchMadeWhileTheAgentsAreCheckedOnResumeStaysWhenTheCheckReturns() {
        val controller = open(pagedApi = true)
        val home = controller.get()
        // A new, open deferred makes the agents check started by the resume hang until it is
        // completed below.
        agentsAnswer = CompletableDeferred()
        controller.pause().resume()
        // The search runs and shows its results while that check is still waiting.
        home.search("mail")
        awaitUntil { home.rows().firstOrNull() == "mail 1.0" }
        agentsOnline = false
        // Completing the check with agents offline must hide the chat button without resetting the
        // search results.
        agentsAnswer.complete(Unit)
        awaitUntil { !home.visible(R.id.homeChatButton) }
        assertEquals("mail 1.0", home.rows().first())
    }

    @Test
    fun aChatThatEndedWhileItsScreenWasClosedShowsItsEndThenHomeIsBuiltAndChatStartsAFreshOne() = endedAway(restart = false)

    @Test
    fun afterARestartWithAnEndedChatHomeIsBuiltTooAndChatStartsAFreshOne() = endedAway(restart = true)

    /** A chat ended while its screen was closed; with [restart], the library's objects are made anew, as in a new process. */
    private fun endedAway(restart: Boolean) = ChatServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        // Leaves a chat with an agent, with its screen destroyed, and then the server ends it. The
        // wait makes sure the app has recorded the end before home opens.
        server.agentEnds(leaveAChatWithAnAgent(server))
        awaitUntil { get<ChatEndInfo>().isEnded() }
        // Stopping the synchronizer and starting Koin again replaces the library's objects, so
        // home must find the ended chat without the earlier instances.
        if (restart) {
            get<ChatEventSynchronizerService>().stop()
            BeaconKoin.start(app)
        }

        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newIntent(app, "")).setup().get()
        // Before showing its tabs, home starts the ended chat's screen for a result.
        awaitUntil { shadowOf(home).peekNextStartedActivityForResult() != null }
        val shown = shadowOf(home).nextStartedActivityForResult.intent
        val ended = openChat(shown).get()
        // The chat screen shows the end, then finishes and clears the ended state.
        awaitUntil { ended.isFinishing && !get<ChatEndInfo>().isEnded() }
        // Handing back a cancelled result lets home go on and show its tabs.
        shadowOf(home).receiveResult(shown, Activity.RESULT_CANCELED, null)
        awaitUntil { home.visible(R.id.homeTabs) }

        home.findViewById<Button>(R.id.homeChatButton).performClick()
        val fresh = openChat(shadowOf(home).nextStartedActivity).get()
        // One avatar, the default title and no line items show that the fresh chat carries nothing
        // over from the ended one.
        awaitUntil { fresh.findViewById<AgentsView>(R.id.headerAvatars).childCount == 1 }
        assertEquals("Chat with our team" to emptyList<String>(), fresh.text(R.id.title) to fresh.lineItems())
        fresh.send("Again")
        // The server's second chat carries the new message, so the ended chat is not reused.
        awaitUntil { server.chats().size == 2 && server.received("Again") }
        // Stops the background synchronizer so it does not outlive the server, which use closes
        // next.
        get<ChatEventSynchronizerService>().stop()
    }
}
