/*
 * Exercises the article screen, which shows a stack of articles in a RecyclerView. The adapter's
 * list holds the article ids, with the top article at the last position. A @Before hook replaces
 * the ApiClient with a wrapper over MockBeaconApi that appends three links to every article body,
 * can fail article loads, and records feedback calls and can fail them. Tests set the articleFails
 * and feedbackFails switches, open the activity, and then poll the views with shownUntil, which
 * advances the main looper's clock between checks. The tests cover links, back navigation, rating
 * with escalation, a refused rating and reloading after an error.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.conversation.ConfigSource
import app.article.usecase.SubmitArticleFeedback
import app.article.usecase.SubmitArticleFeedback.FeedbackRating
import app.article.usecase.SubmitArticleFeedback.FeedbackResult
import app.conversation.ConversationRepository
import app.ui.escalation.EscalationBottomSheet
import beacon.article.adapter.ArticleDetailAdapter
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.ui.R
import mock.ApiClient
import mock.MockBeaconApi
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import kotlinx.coroutines.runBlocking
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest : KoinComponent {
    /**
     * One "id rating" entry per feedback call that reached the API, including calls that then
     * threw.
     */
    private val sent = mutableListOf<String>()
    /**
     * While true, every article load throws IOException, imitating an offline device.
     */
    private var articleFails = false
    /**
     * When set, this exception is thrown from each feedback call after the call has been recorded.
     */
    private var feedbackFails: Exception? = null
    private lateinit var activity: Activity
    private lateinit var stack: RecyclerView

    /**
     * MockBeaconApi gives one article, with no link in its body, for any id: here it links to a
     * related article, an outside page and an address no app opens.
     */
    @Before
    fun api() = loadKoinModules(module {
        single<ApiClient> {
            val mock = MockBeaconApi(get())
            object : ApiClient by mock {
                // The mock is called before the check, so a failing load still waits for the
                // mock's answer before it throws.
                override suspend fun getArticle(articleId: String) = mock.getArticle(articleId).let {
                    if (articleFails) throw IOException("offline")
                    it.copy(text = it.text + LINKS)
                }

                override suspend fun sendArticleFeedback(id: String, body: ArticleFeedbackBodyApi) {
                    mock.sendArticleFeedback(id, body)
                    sent += "$id ${body.rating}"
                    feedbackFails?.let { throw it }
                }
            }
        }
    })

    /**
     * setup takes the activity through create, start and resume. The article stack is then looked
     * up on the resumed activity.
     */
    private fun open(id: String) {
        activity = Robolectric.buildActivity(ArticleActivity::class.java,
            ArticleActivity.newIntent(RuntimeEnvironment.getApplication(), id)).setup().get()
        stack = activity.findViewById(R.id.articleStack)
    }

    private fun read(id: String) {
        open(id)
        // Waits until the stack holds just this article and its title is shown. The mock serves
        // the same article for every id, so the title is always this one.
        shownUntil { ids() == listOf(id) && text(R.id.articleTitle) == "Manage multiple Docs sites" }
    }

    private fun ids() = (stack.adapter as ArticleDetailAdapter).currentList.map { it.id }
    /**
     * runCatching turns a view holder or view that is not laid out yet, which makes top() throw,
     * into a false result, so polling continues.
     */
    private fun shownUntil(condition: () -> Boolean) = awaitUntil { settle(); runCatching(condition).getOrDefault(false) }
    /**
     * Advances the main looper by 100 ms per poll, so delayed posts and animations such as the
     * rating fade get to run.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * The top article is the last item in the adapter; the !! fails the test if that item has no
     * bound view holder yet.
     */
    private fun top() = stack.findViewHolderForAdapterPosition(ids().lastIndex)!!.itemView
    private fun text(id: Int) = top().findViewById<TextView>(id).text
    /**
     * Link indexes follow the order of the anchors in LINKS, after any spans already in the body.
     */
    private fun clickLink(index: Int) = (text(R.id.articleBody) as Spanned)
        .getSpans(0, text(R.id.articleBody).length, ClickableSpan::class.java)[index].onClick(stack)

    /**
     * A down event and an up event at the same point, which the rating buttons see as a tap.
     */
    private fun tap(id: Int) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { top().findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }

    /**
     * Thanked means the thanks view is fully opaque and the rating buttons are hidden but keep
     * their space.
     */
    private fun thanked() = top().findViewById<View>(R.id.escalationFeedbackThanks).alpha == 1f &&
        top().findViewById<View>(R.id.ratingViewContent).visibility == View.INVISIBLE

    @Test
    fun opensAnArticleFollowsItsLinksAndGoesBack() {
        read("first")
        assertTrue(text(R.id.articleBody).startsWith("You might want to create different Docs ss."))
        assertEquals(View.VISIBLE, top().findViewById<View>(R.id.articleRating).visibility)

        clickLink(0)
        // The first link targets a related article, which is pushed onto the same stack as a
        // second entry instead of opening a browser.
        shownUntil { ids() == listOf("first", "524db929e4b0c2199a391f39") && text(R.id.articleTitle).isNotEmpty() }
        clickLink(1)
        // An outside web link starts an activity for its URL.
        assertEquals("https://example.com/page", shadowOf(activity.application).nextStartedActivity.dataString)
        clickLink(2)
        // The mail link is expected to reach no handling app, so a toast reports that it could not
        // be opened.
        assertEquals("This link could not be opened.", ShadowToast.getTextOfLatestToast())

        activity.onBackPressed()
        shownUntil { ids() == listOf("first") }
        // The first back press pops the related article. Only a back press on the last article
        // finishes the activity.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ratingSendsFeedbackThanksOrEscalatesToATab() {
        // Loading the remote config first matters because the negative rating's escalation sheet
        // offers messaging only when it is enabled.
        runBlocking { get<ConversationRepository>().getConfig(ConfigSource.REMOTE_ONLY) } // messaging on
        read("liked")
        assertTrue(top().findViewById<View>(R.id.escalationFeedbackThanks).alpha == 0f) // no thanks yet
        tap(R.id.btnPositiveRating)
        // A positive tap sends POSITIVE feedback and then shows the thanks.
        shownUntil { sent == listOf("liked POSITIVE") && thanked() }

        // Opens a new activity, whose stack holds only the disliked article.
        read("disliked")
        tap(R.id.btnNegativeRating)
        var dismissed = false // a dismiss during the negative animation waits for its end
        // Called while the negative rating is still animating. The callback is expected to run
        // only once that animation ends.
        top().findViewById<ArticleRatingView>(R.id.articleRating).dismiss { dismissed = true }
        // The escalation sheet, the second feedback call and the deferred dismiss must all have
        // happened.
        shownUntil { ShadowDialog.getLatestDialog() is EscalationBottomSheet && sent.size == 2 && dismissed }
        assertEquals("disliked NEGATIVE", sent[1])
        // Choosing to talk finishes the article screen with RESULT_OK and the tab the caller
        // should switch to.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.escalationCardTalk).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("ASK", shadowOf(activity).resultIntent.getStringExtra("tab"))
    }

    @Test
    fun aRatingRefusedWith409IsTakenAsAlreadySentAndOtherFailuresAsErrors() {
        val submit = get<SubmitArticleFeedback>()
        // Works on SubmitArticleFeedback directly, with no screen. A 409 response counts as
        // feedback already sent.
        feedbackFails = HttpException(Response.error<Unit>(409, "".toResponseBody()))
        runBlocking { assertEquals(FeedbackResult.AlreadySubmitted, submit.submit(FeedbackRating.Positive("a"))) }
        // Any other failure, here an IOException, gives the generic Error result.
        feedbackFails = IOException("offline")
        runBlocking { assertEquals(FeedbackResult.Error, submit.submit(FeedbackRating.Negative("a"))) }
    }

    @Test
    fun anArticleThatFailedToLoadIsReloaded() {
        articleFails = true
        open("first")
        // The error text is set only after the failed load returns, so the test polls for it.
        shownUntil { text(R.id.articleErrorText) == "There was a problem retrieving this article. " +
            "Please double-check your internet connection and try again." }
        // Loads succeed again before the retry, so the retry shows the article itself.
        articleFails = false
        top().findViewById<View>(R.id.articleRetry).performClick()
        shownUntil { text(R.id.articleTitle) == "Manage multiple Docs sites" }
    }

    private companion object {
        /**
         * Three anchors appended to every article body. clickLink indexes them in this order.
         */
        const val LINKS = "<a href=\"http://docs.supportly.example/article/43-email-commands\">Email commands</a>" +
            "<a href=\"https://example.com/page\">page</a><a href=\"mailto:help@example.com\">mail</a>"
    }
}
