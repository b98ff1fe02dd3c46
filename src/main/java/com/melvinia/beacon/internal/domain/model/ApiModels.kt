/*
 * Plain data shapes for the help API's JSON: the user's token, agents, conversation lists and
 * single conversations with their threads and chat transcripts, custom fields, and article
 * feedback. Moshi maps ConversationType from lowercase names, while ArticleFeedbackRatingApi goes
 * by its constant names. Only a few types carry logic: CustomField checks a prefilled value,
 * PersonApi and TranscriptEvent.Author treat type "self" as the user, and Page.Utils compares
 * loaded against total.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.core.model.PagingApi
import com.squareup.moshi.Json

/**
 * The token is nullable, so a response without one still parses and callers must handle null.
 */
data class TokenApi(val token: String?)

data class AgentsApi(val items: List<BeaconAgent>)

data class BeaconConversationsCountApi(val count: Int)

data class ArticleFeedbackBodyApi(val rating: ArticleFeedbackRatingApi) {
    enum class ArticleFeedbackRatingApi { POSITIVE, NEGATIVE }
}

/** Something the user did before getting in touch, sent with a new conversation. */
sealed class TimelineEvent {
    data class ArticleViewed(val title: String, val url: String) : TimelineEvent()
    data class Search(val query: String) : TimelineEvent()
}

/**
 * UPDATED is the only constant, so customerExists is true for every CustomerStatus value.
 */
enum class CustomerStatus {
    UPDATED;

    fun customerExists(): Boolean = this == UPDATED
}

data class CustomFieldApi(val items: List<CustomField>)

/**
 * hidden is a var, so it can be changed after parsing; options default to empty for fields that
 * have none.
 */
data class CustomField(
    val id: Int,
    val required: Boolean,
    val type: String,
    val name: String,
    val options: List<Option> = emptyList(),
    var hidden: Boolean = false
) {
    /**
     * isValidPrefilledValue compares ids as strings. For a dropdown field with id 5 and options 3
     * and 7, {5: "7"} passes, while {5: "x"} and {5: " "} fail. A text field passes any non-blank
     * value.
     */
    data class Option(val id: Int, val label: String)

    /** Whether the values hold one that this field takes: any text, or for a dropdown one of its options' ids. */
    fun isValidPrefilledValue(values: Map<Int, String>): Boolean = values[id].let { value ->
        !value.isNullOrBlank() && (type != "dropdown" || options.any { it.id.toString() == value })
    }
}

val emptyCustomFieldValue = CustomFieldValue("")

/** A person in a conversation; type "self" is the user. */
data class PersonApi(val type: String = "", val name: String?, val initials: String, val image: String?) {
    // The match is exact and case-sensitive. The default type "" never counts as self.
    val isSelf: Boolean get() = type == "self"
}

data class BeaconConversationsApi(val items: List<ConversationPreviewApi>, val paging: PagingApi)

data class ConversationPreviewApi(
    val id: String,
    val threadCount: Int,
    val subject: String?,
    val firstThread: ConversationThreadPreviewApi?,
    val lastThread: ConversationThreadPreviewApi?,
    val participants: List<PersonApi> = emptyList()
)

/**
 * id defaults to null, so code that uses a preview's id must handle its absence.
 */
data class ConversationThreadPreviewApi(
    val id: String? = null,
    val preview: String,
    val createdAt: String,
    val createdBy: PersonApi?
)

/**
 * linkedArticleIds defaults to an empty map, and threadCount to 0, when the response leaves them
 * out.
 */
data class ConversationApi(
    val id: String,
    val subject: String?,
    val threads: ConversationThreadsApi,
    val participants: List<PersonApi> = emptyList(),
    val firstThread: ConversationThreadPreviewApi? = null,
    val threadCount: Int = 0,
    val linkedArticleIds: Map<String, String> = emptyMap()
)

data class ConversationThreadsApi(val items: List<ConversationThread>, val paging: PagingApi)

/**
 * type is nullable and defaults to null, so a thread without one is neither MESSAGE nor CHAT.
 */
data class ConversationThread(
    val id: String,
    val createdAt: String,
    val body: String?,
    val createdBy: PersonApi?,
    val type: ConversationType? = null,
    val customerViewed: Boolean = false,
    val attachments: List<BeaconAttachment> = emptyList(),
    val transcript: Transcript? = null
) {
    data class Transcript(val agents: List<BeaconAgent>, val events: List<TranscriptEvent>)
}

enum class ConversationType {
    @Json(name = "message") MESSAGE,
    @Json(name = "chat") CHAT
}

data class TranscriptEvent(
    val author: Author,
    val body: String?,
    val createdAt: String,
    val attachments: List<BeaconAttachment> = emptyList()
) {
    /**
     * As with PersonApi, a missing type becomes "" and isSelf is false.
     */
    data class Author(val id: String? = null, val type: String = "") {
        val isSelf: Boolean get() = type == "self"
    }
}

data class ThreadInfo(val id: String, val title: String)

class Page {
    object Utils {
        /**
         * For example, 20 loaded of 25 gives true, 25 of 25 gives false, and a loaded count above
         * the total also gives false.
         */
        fun hasMorePages(total: Int, loaded: Int): Boolean = loaded < total
    }
}
