/*
 * Drives the conversation screen under Robolectric against a Koin-injected ApiClient that
 * delegates to MockBeaconApi and overrides three calls: the conversation it returns, read marking,
 * which it records, and the attachment download. Each test sets conversation, usually from
 * threads, before open builds the activity, so the override is in place when the screen first
 * loads. Leaving conversation null shows the mock's own conversation instead. rowViews lays the
 * thread list out by hand, and rows turns it into author, body and file strings for comparison.
 * read and downloadFails let a test watch the API and steer it while the screen runs.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.app.NotificationManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import beacon.notification.ConversationNotifier
import com.melvinia.beacon.internal.core.model.PagingApi
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.ui.R
import java.io.File
import mock.ApiClient
import mock.MockBeaconApi
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest : KoinComponent {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * When set, this replaces whatever the mock returns for any id; the mock is still called
     * first.
     */
    private var conversation: ConversationApi? = null
    /**
     * Ids passed to markConversationAsRead, in call order, so a test can wait for exactly one
     * call.
     */
    private val read = mutableListOf<String>()
    /**
     * Read at each download, so flipping it between two clicks changes only the later one.
     */
    private var downloadFails = false

    /** MockBeaconApi with the conversation set here; the mock fails every download, here only when told to. */
    @Before
    fun api() = loadKoinModules(module {
        single<ApiClient> {
            val mock = MockBeaconApi(get())
            object : ApiClient by mock {
                override suspend fun getConversation(id: String) = mock.getConversation(id).let { conversation ?: it }
                override suspend fun markConversationAsRead(id: String) = mock.markConversationAsRead(id).also { read += id }
                // The fallback body is what the download test later reads back from the cached
                // file.
                override suspend fun downloadAttachment(id: String, attachmentId: String) =
                    runCatching { mock.downloadAttachment(id, attachmentId) }.getOrElse { if (downloadFails) throw it else "picture".toResponseBody() }
            }
        }
    })

    /**
     * Builds count threads, oldest first. Thread i is stamped 13:i and authored by user for even i
     * and self for odd i. Only the last thread carries LINKS and the file.jpg attachment. With 22
     * threads the last is index 21, which is odd, so it shows as You. Paging reports page 1 of 3
     * and threadCount 40 exceeds the list, so the screen has older threads to offer.
     * linkedArticleIds maps the first link in LINKS to art-1.
     */
    private fun threads(count: Int) = ConversationApi("1234", "Printer jams", ConversationThreadsApi(List(count) { i ->
        ConversationThread("$i", "2016-09-20T13:%02d:00Z".format(i), if (i == count - 1) LINKS else "Body $i",
            PersonApi(if (i % 2 == 0) "user" else "self", "Dana Sutton", "DS", null), ConversationType.MESSAGE,
            attachments = listOf(BeaconAttachment("7", "file.jpg")).filter { i == count - 1 })
    }, PagingApi(1, 3)), firstThread = ConversationThreadPreviewApi("0", "First", "2016-09-20T12:00:00Z", null),
        threadCount = 40, linkedArticleIds = mapOf("http://docs.test/article/1-printer" to "art-1"))

    /**
     * Waits for a first row, so tests never inspect a list that is still empty while loading.
     */
    private fun open() = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.newIntent(app, "1234"))
        .setup().get().also { screen -> awaitUntil { screen.rows().isNotEmpty() } }

    /**
     * Measuring and laying out by hand makes the RecyclerView create its child rows here; the
     * 20000 height leaves room for every row. Children are sorted by top because child order need
     * not match screen order.
     */
    private fun ConversationActivity.rowViews() = findViewById<RecyclerView>(R.id.conversationThreads).let { list ->
        list.measure(0, 0)
        list.layout(0, 0, 1000, 20000)
        (0 until list.childCount).map(list::getChildAt).sortedBy { it.top }
    }

    /** Top to bottom: author, body and files of each thread, or the collapsed row's text. */
    private fun ConversationActivity.rows() = rowViews().map { row ->
        if (row is TextView) row.text.toString() else "${row.text(R.id.threadAuthor)}: ${row.text(R.id.threadBody)}" +
            row.files().let { f -> (0 until f.childCount).joinToString("") { " [${(f.getChildAt(it) as TextView).text}]" } }
    }

    /**
     * Returns the CharSequence itself, keeping the spans that the link test reads.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text
    private fun View.files() = findViewById<LinearLayout>(R.id.threadAttachments)
    private fun ConversationActivity.loadMore() = findViewById<View>(R.id.conversationLoadMore)

    /**
     * Of 22 threads, only the newest five (17 to 21) show under the first-thread preview and a
     * collapsed row, which gives seven rows; load more stays hidden until that row is expanded.
     */
    @Test
    fun showsTheThreadsNewestLastWithAuthorsAndFilesAndOlderOnesOnRequest() {
        conversation = threads(22)
        val screen = open()
        assertEquals(listOf("Help Bot: First", "Show more", "You: Body 17", "Dana Sutton: Body 18", "You: Body 19",
            "Dana Sutton: Body 20", "You: Printer or page [file.jpg]"), screen.rows())
        assertEquals("Printer jams" to View.GONE, screen.findViewById<TextView>(R.id.conversationSubject).text to screen.loadMore().visibility)

        // Expanding replaces the preview and the collapsed row with all 22 loaded threads. The
        // last thread, with links, is dropped from the comparison. Load more appears because
        // paging still has pages 2 and 3.
        screen.rowViews().single { it is TextView }.performClick()
        awaitUntil { screen.loadMore().visibility == View.VISIBLE }
        assertEquals((0..20).map { "${if (it % 2 == 0) "Dana Sutton" else "You"}: Body $it" }, screen.rows().dropLast(1))

        // The next page comes from the mock's own data and adds three older threads above Body 0,
        // so 22 + 3 = 25 rows.
        screen.loadMore().performClick()
        awaitUntil { screen.rows().size == 25 }
        assertEquals(listOf("You: This is a ALLL my message", "You: Test", "You: Best", "Dana Sutton: Body 0"), screen.rows().take(4))
    }

    @Test
    fun aChatEventBySomeoneMissingFromTheChatsAgentsShowsAsTheBot() {
        // Author a matches the one listed agent and shows by name; author b is not listed, so it
        // falls back to Help Bot.
        val chat = ConversationThread("c", "2016-09-20T14:00:00Z", null, null, ConversationType.CHAT, transcript =
            ConversationThread.Transcript(listOf(BeaconAgent("Ann", "A", null, "a")), listOf(TranscriptEvent(
                TranscriptEvent.Author("a", "user"), "Hi", "2016-09-20T14:00:01Z"), TranscriptEvent(TranscriptEvent.Author("b", "bot"), "Hello", "2016-09-20T14:00:02Z"))))
        // Appends the chat after the single message thread, so the transcript's two lines are the
        // last two rows.
        conversation = threads(1).let { it.copy(threads = it.threads.copy(items = it.threads.items + chat)) }
        assertEquals(listOf("Ann: Hi", "Help Bot: Hello"), open().rows().takeLast(2))
    }

    @Test
    fun openingItFromItsNotificationMarksItReadAndCancelsIt() {
        // The notification is posted under the id 1234, the conversation id, which getNotification
        // then looks up.
        get<ConversationNotifier>().showConversationReply(BeaconConversationReplyNotification("1234", null, "Hello", null, null))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val tap = shadowOf(notifications.getNotification(1234).contentIntent).savedIntent
        // Starting from the notification's own content intent rather than newIntent checks that
        // this intent alone carries the conversation.
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, tap).setup().get()
        awaitUntil { read == listOf("1234") }
        // conversation is null here, so the mock's conversation gives the two rows; no
        // notifications left means opening the screen cancelled it.
        assertEquals(2 to 0, screen.rows().size to notifications.size())
    }

    @Test
    fun aTappedFileIsDownloadedAndOpenedOrItsFailureShown() {
        conversation = threads(1)
        // threads(1) puts file.jpg on its only thread, which is the last row.
        val file = open().rowViews().last().files().getChildAt(0)
        // The file provider keeps the folders of the first app it served, an earlier test's.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        file.performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "Downloading file.jpg, please wait…" }
        awaitUntil { shadowOf(app).peekNextStartedActivity()?.dataString == "content://pm.ora.mobile.beacon.fileprovider/cache/file.jpg" }
        // The content is the fallback body, because the mock's download fails.
        assertEquals("picture", File(app.cacheDir, "file.jpg").readText())

        // From now on the mock's error propagates, and the screen must show its failure toast
        // instead of opening a file.
        downloadFails = true
        file.performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "file.jpg could not be downloaded." }
    }

    @Test
    fun anArticleLinkOpensTheArticleAndAnotherGoesOut() {
        conversation = threads(1)
        val body = open().rowViews().last().text(R.id.threadBody) as Spanned
        // Spans come in body order: the first is the article link mapped to art-1, and the second
        // is the outside page.
        val links = body.getSpans(0, body.length, ClickableSpan::class.java)
        links[0].onClick(View(app))
        shadowOf(app).nextStartedActivity.let {
            assertEquals(ArticleActivity::class.java.name to "art-1", it.component!!.className to it.getStringExtra("articleId"))
        }
        links[1].onClick(View(app))
        assertEquals("https://example.com/page", shadowOf(app).nextStartedActivity.dataString)
    }

    private companion object {
        /**
         * Renders as the words Printer or page; only the first href is a key of linkedArticleIds.
         */
        const val LINKS = """<a href="http://docs.test/article/1-printer">Printer</a> or <a href="https://example.com/page">page</a>"""
    }
}
