/*
 * Implements the API client contract without a network. Each call either decodes one of the
 * constant JSON payloads in the companion object through the injected adapter provider, or returns
 * a fixed id, flag or status. Most calls first suspend in waitBriefly. Ids, page numbers, queries,
 * users and request bodies never change a result, except that getArticle writes the requested id
 * into the decoded article. No state is kept between calls, so they can run in any order and
 * repeated calls give equal results. A null decode becomes a NullPointerException at the non-null
 * assertions, except in the two token methods and the suggestions call, which fall back to
 * defaults.
 */
package mock

import app.json.JsonAdapterProvider
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AgentsApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldApi
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.domain.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import kotlinx.coroutines.delay
import okhttp3.ResponseBody
import app.conversation.model.Attachment
import app.conversation.model.NewConversationRequest

// Offline stand-in for the API client: answers from canned JSON, mostly after a short delay.
class MockBeaconApi(private val parser: JsonAdapterProvider) : ApiClient {

  /**
   * Unlike most calls, this one does not pause. userId is not read: the token comes from the
   * shared token payload. If the adapter yields null, the literal fallback is returned instead of
   * throwing.
   */
  override suspend fun getChatToken(userId: String): String {
    val json = tokenJson
    return parser.createAdapter(TokenApi::class.java).fromJson(json)?.token ?: "chat_token"
  }

  /**
   * Decodes the same token payload as getChatToken, so signed-in and anonymous callers receive the
   * same token string. Only the fallback literal differs.
   */
  override suspend fun getAnonymousChatToken(): String {
    val json = tokenJson
    return parser.createAdapter(TokenApi::class.java).fromJson(json)?.token ?: "anonymous_chat_token"
  }

  /**
   * The page argument is ignored. Every page yields the same two-item list, whose paging block
   * reports page 1 of 4, page size 20 and 75 in total.
   */
  override suspend fun getConversations(page: Int): BeaconConversationsApi {
    waitBriefly()

    val json = conversationsJson
    return parser.createAdapter(BeaconConversationsApi::class.java).fromJson(json)!!
  }

  /**
   * Answers 75 from the count payload after the pause. The non-null assertion turns a null decode
   * into a NullPointerException rather than a zero count.
   */
  override suspend fun getUnreadCount(): Int {
    waitBriefly()

    val json = conversationsCountJson
    return parser.createAdapter(BeaconConversationsCountApi::class.java).fromJson(json)!!.count
  }

  /**
   * Neither the conversation id nor the page is read. Any request returns the three sample
   * messages, whose paging block says page 3 of 4 with page size 10 and 32 in total.
   */
  override suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi {
    waitBriefly()

    val json = threadsJson
    return parser.createAdapter(ConversationThreadsApi::class.java).fromJson(json)!!
  }

  /**
   * Any id returns the same conversation with two participants and an embedded page of two thread
   * messages. The id in the result comes from the payload, not from conversationId.
   */
  override suspend fun getConversation(conversationId: String): ConversationApi {
    waitBriefly()

    val json = conversationJson
    return parser.createAdapter(ConversationApi::class.java).fromJson(json)!!
  }

  /**
   * The attachment is neither read nor sent anywhere. After the pause, every attachment gets the
   * same fixed id back.
   */
  override suspend fun uploadAttachment(attachment: Attachment): String {
    waitBriefly()

    return "MOCK_ATTACHMENT_ID"
  }

  /**
   * The request, custom field values, timeline events and metadata are all ignored. The only
   * effects are the pause and the fixed conversation id.
   */
  override suspend fun createConversation(
      request: NewConversationRequest,
      customFields: List<CustomFieldValue>,
      events: List<TimelineEvent>,
      metadata: Map<String, String>
  ): String {
    waitBriefly()

    return "MOCK_CONVO_ID"
  }

  /**
   * None of the reply is stored or checked; every call returns the same fixed id after the delay.
   */
  override suspend fun postReply(conversationId: String, body: String, attachments: List<String>): String {
    waitBriefly()

    return "MOCK_REPLY_ID"
  }

  override suspend fun downloadAttachment(conversationId: String, attachmentId: String): ResponseBody {
    waitBriefly()

    throw RuntimeException("MOCK not implemented")
  }

  /**
   * Reports success after the pause for any id. Nothing is marked, so a later getUnreadCount still
   * answers 75.
   */
  override suspend fun markConversationAsRead(conversationId: String): Boolean {
    waitBriefly()

    return true
  }

  /**
   * Reports success for any id. No state changes, so a later getConversation still returns the
   * same conversation.
   */
  override suspend fun closeConversation(conversationId: String): Boolean {
    waitBriefly()

    return true
  }

  /**
   * Only waits. The tags are neither stored nor checked, and threadId is unused.
   */
  override suspend fun updateConversationTags(conversationId: String, threadId: String, tags: List<String>) {
    waitBriefly()
  }

  /**
   * Only waits. Any status string is accepted and has no effect.
   */
  override suspend fun updateConversationStatus(conversationId: String, status: String) {
    waitBriefly()
  }

  /**
   * The ?. followed by !! means both a null decode and a missing items list end in a
   * NullPointerException. The payload yields two fields: an optional single-line field with id 5
   * and no options, and a required dropdown with id 2 and two options.
   */
  override suspend fun getCustomFields(): List<CustomField> {
    waitBriefly()

    val json = customFieldsJson
    return parser.createAdapter(CustomFieldApi::class.java).fromJson(json)?.items!!
  }

  /**
   * Feedback for any article id is accepted and dropped after the pause.
   */
  override suspend fun sendArticleFeedback(id: String, body: ArticleFeedbackBodyApi) {
    waitBriefly()
  }

  override suspend fun downloadTranscript(conversationId: String): ResponseBody {
    throw RuntimeException("MOCK not implemented")
  }

  /**
   * The user is not read. UPDATED is returned for every user, so this method never produces any
   * other CustomerStatus value.
   */
  override suspend fun updateCustomerStatus(user: BeaconUser): CustomerStatus {
    waitBriefly()

    return CustomerStatus.UPDATED
  }

  /**
   * The query and page are ignored. Decoding happens before the pause, so an exception from the
   * adapter surfaces at once, while a null result only fails at the assertion after the pause.
   * Every call yields two sample articles, with paging reporting page 1 of 4, page size 20 and 75
   * in total.
   */
  override suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi {
    val json = articleSearchJson

    val response = parser.createAdapter(ArticleSearchResponseApi::class.java).fromJson(json)

    waitBriefly()

    return response!!
  }

  /**
   * Each of the five payload entries, three of type article and two of type link, passes through
   * the converter. The list therefore has five elements in payload order. If decoding yields null
   * or the items list is absent, an empty list is returned instead of failing.
   */
  override suspend fun getArticleSuggestions(): List<ArticleApi> {
    val json = articleSuggestionsJson

    val response = parser.createAdapter(ArticleSuggestionsResponseApi::class.java).fromJson(json)
    val converter = BeaconArticlesSuggestionConverter()

    waitBriefly()

    return response?.items?.map { suggestion -> converter.map(suggestion) } ?: emptyList()
  }

  /**
   * Every id yields the same article details payload, under the id that was asked for, so that the
   * reader keeps each opened article apart.
   */
  override suspend fun getArticle(articleId: String): ArticleDetailsApi {
    waitBriefly()

    val json = articleDetailsJson

    // The non-null assertion runs before copy, so a null decode fails here. Example:
    // getArticle("abc") returns the sample name, HTML text, two related entries and url, with
    // "abc" in place of the payload's own id.
    return parser.createAdapter(ArticleDetailsApi::class.java).fromJson(json)!!.copy(id = articleId)
  }

  /**
   * Returns the five sample agents in payload order. As in getCustomFields, a null decode or a
   * missing items list becomes a NullPointerException.
   */
  override suspend fun getAgents(): List<BeaconAgent> {
    waitBriefly()

    val json = agentsJson

    return parser.createAdapter(AgentsApi::class.java).fromJson(json)?.items!!
  }

  /**
   * The decoded config enables both docs and messaging, with chat on. Its contact form hides the
   * name and subject fields and allows attachments and custom fields.
   */
  override suspend fun getConfig(): BeaconConfigApi {
    waitBriefly()

    val json = beaconConfigJson
    return parser.createAdapter(BeaconConfigApi::class.java).fromJson(json)!!
  }

  /**
   * Every pausing method routes through here, so changing this one delay alters the simulated
   * latency of all of them. delay suspends the coroutine for 1500 milliseconds without blocking
   * its thread. It is cancellable: a cancelled caller gets a CancellationException here, and the
   * rest of the calling method does not run.
   */
  private suspend fun waitBriefly() {
    delay(1500)
  }

  companion object {
    /**
     * Payloads are compile-time raw strings and are not trimmed, and the surrounding whitespace
     * and newlines are valid JSON whitespace. This payload holds only the token field, which both
     * token methods read.
     */
    private const val tokenJson =
        """
        {
            "token":"MOCK_JWT_TOKEN"
        }
        """

    /**
     * Holds the display settings, feature switches, messaging options and the search and
     * no-results labels that getConfig decodes. Editing a flag here changes what every getConfig
     * call reports.
     */
    private const val beaconConfigJson = """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

    /**
     * The id stored here never reaches callers, because getArticle overwrites it. The name, HTML
     * text, two related entries and url are shared by every requested article.
     */
    private const val articleDetailsJson = """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.supportly.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Supportly",
                        "url":"http://docs.supportly.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.supportly.example/article/229-multiple-docs-sites"
            }
        """

    /**
     * Kept on one line. Article entries carry an id, name and url, while link entries carry a url
     * and text. All five go through the converter in getArticleSuggestions.
     */
    private const val articleSuggestionsJson = """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://docs.sampleshop.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.sampleshop.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.sampleshop.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://supportly.example","text":"Supportly"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

    /**
     * Returned by searchArticles for every query and page. The paging block describes more results
     * than the two items listed.
     */
    private const val articleSearchJson = """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Supportly conversations via your email client...",
                 "url":"http://docs.supportly.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Supportly",
                 "preview":"A mailbox in Supportly is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.supportly.example/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

    /**
     * Two conversations, each with a first and last thread preview and two participants. One
     * paging block covers the list: page 1 of 4, page size 20, 75 in total.
     */
    private const val conversationsJson = """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Harry Hoola",
                        "initials": "HH",
                        "image": "https://assets.supportly.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Dana Sutton",
                        "initials": "DS",
                        "image": "https://assets.supportly.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Dana Sutton",
                      "initials":"DS",
                      "image":"https://cdn.supportly.example/users/120359.49685.png"
                    },
                    {
                      "name":"Noah Fuller",
                      "initials":"NF",
                      "image":"https://cdn.supportly.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Harry Hoola",
                        "initials": "HH",
                        "image": "https://assets.supportly.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Dana Sutton",
                        "initials": "DS",
                        "image": "https://assets.supportly.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Dana Sutton",
                      "initials":"DS",
                      "image":"https://cdn.supportly.example/users/120359.49685.png"
                    },
                    {
                      "name":"Noah Fuller",
                      "initials":"NF",
                      "image":"https://cdn.supportly.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

    /**
     * Three messages whose creator type is self, ordered newest first by createdAt.
     * getConversationThreads returns them for every conversation and page.
     */
    private const val threadsJson = """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.supportly.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.supportly.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.supportly.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

    /**
     * The single conversation returned by getConversation: two participants, plus a threads object
     * that embeds two messages and its own paging block. Each message lists one entry under
     * uploadAttachmentStates.
     */
    private const val conversationJson = """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Dana Sutton",
              "initials":"DS",
              "image":"https://media.supportly.example/users/1.1.jpg"
            },
            {
              "name":"Noah Fuller",
              "initials":"NF",
              "image":"https://media.supportly.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "type": "message",
                   "createdBy": {
                      "type": "user",
                      "name": "Dana Sutton",
                      "initials": "DS",
                      "image": "https://assets.supportly.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "type": "message",
                   "createdBy": {
                      "type": "user",
                      "name": "Derek Grant",
                      "initials": "DG",
                      "image": "https://cdn.supportly.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

    /**
     * Five agents, each with a name, initials and image, decoded by getAgents in this order.
     */
    private const val agentsJson = """
        {
            "items": [
                {
                    "name": "Alice Ford",
                    "initials": "AF",
                    "image": "https://assets.supportly.example/users/4338.494.jpg"
                },
                {
                    "name": "Ben Shaw",
                    "initials": "BS",
                    "image": "https://assets.supportly.example/users/4359.536.jpg"
                },
                {
                    "name": "Buddy Tester",
                    "initials": "BT",
                    "image": "https://assets.supportly.example/users/4351.538.jpg"
                },
                {
                    "name": "Clara Ives",
                    "initials": "CI",
                    "image": "https://1.gravatar.com/avatar/00000000000000000000000000000000"
                },
                {
                    "name": "Cody Blake",
                    "initials": "CB",
                    "image": "https://assets.supportly.example/users/4351.538.jpg"
                }
            ]
        }
        """

    /**
     * One optional single-line field with an empty options list and one required dropdown with two
     * options. Option ids are separate from field ids, so option 5 and field 5 coexist.
     */
    private const val customFieldsJson = """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

    /**
     * The only source of getUnreadCount's result, fixed at 75.
     */
    private const val conversationsCountJson = """
            {
                "count" : 75
            }
            """
  }
}
