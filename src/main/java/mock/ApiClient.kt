/*
 * Declares the library's network calls as suspending functions covering chat tokens, conversations
 * and their threads, attachments, custom fields, article search, suggestions and feedback, agents,
 * customer status and config. Callers run each one inside a coroutine and receive either the
 * response model or a plain result. Paged calls take the page number from the caller, and
 * conversation calls take the conversation's id as a string.
 */
package mock

import app.conversation.model.Attachment
import app.conversation.model.NewConversationRequest
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import okhttp3.ResponseBody

/**
 * The library's API: docs, config, agents, conversations and chat tokens.
 */
interface ApiClient {
    /**
     * Takes a token for a user known by id; getAnonymousChatToken below takes no id.
     */
    suspend fun getChatToken(userId: String): String
    suspend fun getAnonymousChatToken(): String
    suspend fun getConversations(page: Int): BeaconConversationsApi
    suspend fun getUnreadCount(): Int
    /**
     * Threads come one page at a time for a single conversation; the caller picks the page.
     */
    suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi
    suspend fun getConversation(conversationId: String): ConversationApi
    suspend fun uploadAttachment(attachment: Attachment): String
    /**
     * Sends the new conversation together with its custom field values, timeline events and string
     * metadata in one call, and returns a string.
     */
    suspend fun createConversation(
        request: NewConversationRequest,
        customFields: List<CustomFieldValue>,
        events: List<TimelineEvent>,
        metadata: Map<String, String>
    ): String
    /**
     * Attachments are passed as strings, and the reply call returns a string.
     */
    suspend fun postReply(conversationId: String, body: String, attachments: List<String>): String
    /**
     * Gives back the raw OkHttp ResponseBody unread, so the caller streams the file and must close
     * the body.
     */
    suspend fun downloadAttachment(conversationId: String, attachmentId: String): ResponseBody
    suspend fun markConversationAsRead(conversationId: String): Boolean
    suspend fun closeConversation(conversationId: String): Boolean
    /**
     * Tags are set for one thread within the conversation, identified by both ids.
     */
    suspend fun updateConversationTags(conversationId: String, threadId: String, tags: List<String>)
    suspend fun updateConversationStatus(conversationId: String, status: String)
    suspend fun getCustomFields(): List<CustomField>
    suspend fun sendArticleFeedback(id: String, body: ArticleFeedbackBodyApi)
    /**
     * Also a raw ResponseBody the caller reads and closes.
     */
    suspend fun downloadTranscript(conversationId: String): ResponseBody
    /**
     * Sends the whole BeaconUser and receives the customer's status.
     */
    suspend fun updateCustomerStatus(user: BeaconUser): CustomerStatus
    /**
     * The search query and page go together; later pages need the same query.
     */
    suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi
    suspend fun getArticleSuggestions(): List<ArticleApi>
    suspend fun getArticle(articleId: String): ArticleDetailsApi
    suspend fun getAgents(): List<BeaconAgent>
    suspend fun getConfig(): BeaconConfigApi
}
