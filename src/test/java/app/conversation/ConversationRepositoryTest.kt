/*
 * Exercises the Koin ConversationRepository and ApiClient against the fixed responses they return.
 * It covers config, articles, conversations, agents, custom fields and sending. Most tests compare
 * results with literal values, and some also check what the repository writes into
 * BeaconDatastore. The last test builds its own repository over a proxy client whose every call
 * fails with 404. That shows which errors reach the caller and when the config falls back to the
 * datastore.
 */
package app.conversation

import app.conversation.model.Attachment
import app.conversation.model.NewConversationRequest
import app.support.JsonConverterProvider
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationType
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.squareup.moshi.JsonDataException
import java.lang.reflect.Proxy
import kotlinx.coroutines.test.runTest
import mock.ApiClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ConversationRepositoryTest : KoinComponent {
    private val repository: ConversationRepository by inject()
    private val datastore: BeaconDatastore by inject()
    private val api: ApiClient by inject()

    @Test
    fun theConfigIsFetchedKeptAndReadBackPerSource() = runTest {
        // Before any fetch, the cache holds no valid config.
        assertFalse(repository.getConfig(ConfigSource.CACHE).isValid())
        val config = repository.getConfig(ConfigSource.DEFAULT)
        assertEquals("beaconId", config.id)
        assertEquals("#32a8d9", config.display.color)
        assertTrue(config.messaging.chatEnabled && config.messaging.contactForm.allowAttachments)
        // Fetching with DEFAULT keeps the config, so a later CACHE read returns an equal object.
        // docsEnabled is also copied into the datastore.
        assertEquals(config, repository.getConfig(ConfigSource.CACHE))
        assertTrue(datastore.docsEnabled)
    }

    @Test
    fun articlesSuggestionsSearchDetailsAndFeedback() = runTest {
        val suggestions = repository.loadSuggestions()
        assertEquals(5, suggestions.size)
        assertEquals("Mock working with variables", (suggestions.first() as ArticleApi.ArticleDocPreview).name)
        // Suggestions mix article previews and plain links, and the last one here is a link.
        assertEquals(ArticleApi.ArticleLink("BBC News", "http://bbc.co.uk"), suggestions.last())
        val page = repository.searchArticles("email", 1)
        assertEquals(listOf("524db929e4b0c2199a391f39", "52e700d7697e42f6bbd90cab"), page.items.map { it.id })
        // Page 1 of the search yields two ids and reports that more pages exist.
        assertTrue(page.paging.hasMore)
        val details = repository.getArticleDetails("52b467e9e4b0a3b4e5ec644c")
        assertEquals(2, details.related.size)
        // The converter maps full article details to a preview with the same id, name and URL.
        assertEquals(ArticleApi.ArticleDocPreview(details.id, "Manage multiple Docs sites", url = details.url),
            BeaconArticlesSuggestionConverter().map(details))
        // Submitting feedback is only expected not to throw.
        repository.submitFeedback(details.id, ArticleFeedbackBodyApi(ArticleFeedbackBodyApi.ArticleFeedbackRatingApi.POSITIVE))
    }

    @Test
    fun conversationsTheirThreadsAndTheirCount() = runTest {
        val previews = repository.getPreviews(1)
        assertEquals("Harry Hoola", previews.items.first().firstThread!!.createdBy!!.name)
        // A preview's first thread exposes its creator, and the previews also report more pages.
        assertTrue(previews.paging.hasMore)
        val conversation = repository.loadConversation("1234")
        assertEquals("I need help!", conversation.subject)
        assertEquals(listOf("1234", "1235"), conversation.threads.items.map { it.id })
        val threads = repository.getThreads("1234", 3)
        assertTrue(threads.items.all { it.type == ConversationType.MESSAGE && it.createdBy!!.isSelf })
        // Page 3 of the threads holds only messages by the current user and still reports more
        // pages.
        assertTrue(threads.paging.hasMore)
        assertEquals(75, repository.countPreviousConversations())
    }

    @Test
    fun agentsAreKeptAndCustomFieldsRead() = runTest {
        assertEquals("Alice Ford", repository.getAgents().first().name)
        // Fetching agents also stores all five of them in the datastore.
        assertEquals(5, datastore.agents.size)
        // single fails unless exactly one custom field is required.
        val required = repository.fetchCustomFields().single { it.required }
        assertEquals(listOf("red", "blue"), required.options.map { it.label })
        assertFalse(repository.fetchContactFormFields().showName)
    }

    @Test
    fun conversationsAreCreatedRepliedToAndMarkedRead() = runTest {
        // The upload returns the id that both the new conversation and the reply then reference.
        val id = api.uploadAttachment(Attachment("log.txt", "content://files/log.txt", Attachment.FileInfo(120)))
        val request = NewConversationRequest("Ana", "Crash", "It crashes", "ana@example.com", attachmentIds = listOf(id))
        // createConversation takes the request, an empty list, a timeline of one search event and
        // an empty map, and it returns the new conversation's id.
        assertEquals("MOCK_CONVO_ID", api.createConversation(request, emptyList(), listOf(TimelineEvent.Search("crash")), emptyMap()))
        assertEquals("MOCK_REPLY_ID", api.postReply("MOCK_CONVO_ID", "More details", listOf(id)))
        repository.clearDraft("MOCK_CONVO_ID", "thread-1")
        // The status update for the datastore's current user must report an existing customer.
        assertTrue(api.updateCustomerStatus(datastore.beaconUser).customerExists())
    }

    @Test
    fun errorsReachCallersAndTheDefaultConfigFallsBackToTheCache() = runTest {
        // A dynamic proxy implements every ApiClient method by throwing HttpException with status
        // 404 and an empty body.
        val notFound = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApiClient::class.java)) { _, _, _ ->
            throw HttpException(Response.error<Any>(404, "".toResponseBody()))
        } as ApiClient
        val failing = ApiConversationRepository(notFound, datastore)
        // runBlocking is needed because assertThrows takes a plain lambda, not a suspending one.
        // The 404 code survives to the caller.
        assertEquals(404, assertThrows(HttpException::class.java) { kotlinx.coroutines.runBlocking { failing.getArticleDetails("x") } }.code())
        datastore.rawConfig = BeaconConfigApi(id = "cached")
        // With a config cached in the datastore, DEFAULT falls back to it when the fetch fails.
        // REMOTE_ONLY, on the next line, lets the error through.
        assertEquals("cached", failing.getConfig(ConfigSource.DEFAULT).id)
        assertThrows(HttpException::class.java) { kotlinx.coroutines.runBlocking { failing.getConfig(ConfigSource.REMOTE_ONLY) } }
        // JSON that does not fit ConversationApi makes the adapter throw JsonDataException.
        assertThrows(JsonDataException::class.java) { JsonConverterProvider.createAdapter(ConversationApi::class.java).fromJson("{\"id\":1}") }
    }
}
