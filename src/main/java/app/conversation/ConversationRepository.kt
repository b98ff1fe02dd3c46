/*
 * Defines the library's data access, with one implementation over the ApiClient and the datastore.
 * Most methods pass straight through to a single API call. getConfig and getAgents also write what
 * they fetch into the datastore, so later cached reads see the latest successful fetch.
 * fetchContactFormFields makes no request at all and reads the datastore only.
 */
package app.conversation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import mock.ApiClient

/** Where the config comes from: the API with the cache as fallback, the cache, or the API only. */
enum class ConfigSource { DEFAULT, CACHE, REMOTE_ONLY }

/**
 * The library's data: what the API gives, and what it keeps of it in the datastore.
 */
interface ConversationRepository {
    /**
     * The caller picks the source; see ConfigSource for what each value means.
     */
    suspend fun getConfig(source: ConfigSource): BeaconConfigApi
    suspend fun getAgents(): List<BeaconAgent>
    suspend fun countPreviousConversations(): Int
    suspend fun getArticleDetails(articleId: String): ArticleDetailsApi
    suspend fun loadSuggestions(): List<ArticleApi>
    suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi
    suspend fun submitFeedback(articleId: String, body: ArticleFeedbackBodyApi)
    suspend fun fetchContactFormFields(): ContactFormConfigApi
    suspend fun fetchCustomFields(): List<CustomField>
    /**
     * page is passed unchanged to the API, and no paging state is kept by the repository.
     */
    suspend fun getPreviews(page: Int): BeaconConversationsApi
    suspend fun loadConversation(conversationId: String): ConversationApi
    suspend fun getThreads(conversationId: String, page: Int): ConversationThreadsApi
    suspend fun clearDraft(conversationId: String, draftKey: String)
}

/**
 * Holds no state besides the API client and the datastore, so the module shares one instance.
 */
internal class ApiConversationRepository(
    private val api: ApiClient,
    private val datastore: BeaconDatastore
) : ConversationRepository {

    /**
     * CACHE returns whatever config was last stored, without checking it. REMOTE_ONLY lets a fetch
     * failure propagate. DEFAULT falls back to the stored config only when it passes isValid.
     */
    override suspend fun getConfig(source: ConfigSource): BeaconConfigApi = when (source) {
        ConfigSource.CACHE -> datastore.rawConfig
        ConfigSource.REMOTE_ONLY -> fetchConfig()
        ConfigSource.DEFAULT -> try {
            fetchConfig()
        } catch (e: Exception) {
            // For example, offline with a valid stored config, DEFAULT returns the stored one.
            // With a stored config that fails isValid, the caller gets the original fetch
            // exception, not a validity error.
            datastore.rawConfig.takeIf { it.isValid() } ?: throw e
        }
    }

    /**
     * Every successful fetch overwrites the stored config, which is what both CACHE and the
     * DEFAULT fallback read.
     */
    private suspend fun fetchConfig(): BeaconConfigApi = api.getConfig().also { datastore.rawConfig = it }

    /**
     * Stores the fetched list as datastore.agents. InitChatUseCase reads that field when called
     * with fromCache true, so each availability check through here also refreshes that cached
     * list.
     */
    override suspend fun getAgents(): List<BeaconAgent> = api.getAgents().also { datastore.agents = it }

    /**
     * The count is the API's unread count, returned as is.
     */
    override suspend fun countPreviousConversations(): Int = api.getUnreadCount()

    override suspend fun getArticleDetails(articleId: String): ArticleDetailsApi = api.getArticle(articleId)

    override suspend fun loadSuggestions(): List<ArticleApi> = api.getArticleSuggestions()

    override suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi =
        api.searchArticles(query, page)

    override suspend fun submitFeedback(articleId: String, body: ArticleFeedbackBodyApi) =
        api.sendArticleFeedback(articleId, body)

    /** The contact form's fields as the config, with the app's overrides, sets them. */
    override suspend fun fetchContactFormFields(): ContactFormConfigApi = datastore.contactFormOptions

    override suspend fun fetchCustomFields(): List<CustomField> = api.getCustomFields()

    /**
     * Any paging or merging of preview pages is left to the caller.
     */
    override suspend fun getPreviews(page: Int): BeaconConversationsApi = api.getConversations(page)

    override suspend fun loadConversation(conversationId: String): ConversationApi = api.getConversation(conversationId)

    override suspend fun getThreads(conversationId: String, page: Int): ConversationThreadsApi =
        api.getConversationThreads(conversationId, page)

    /** A thread's unread state is cleared on the server by marking its conversation read. */
    override suspend fun clearDraft(conversationId: String, draftKey: String) {
        api.markConversationAsRead(conversationId)
    }
}
