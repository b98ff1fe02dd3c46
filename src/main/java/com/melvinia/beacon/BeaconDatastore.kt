/*
 * Declares the library's persistent store. Mutable properties hold the user's identity, the raw
 * config and its overrides, form drafts, attributes and the push token. Read-only values expose
 * the merged config, the feature switches and the current user. PushSubscriptionDelegate writes
 * the push token here. ChatRepository reads the name and avatar here to build the customer before
 * a chat exists.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

/**
 * The library's persistent state: the user, the beacon's config and its overrides, form drafts,
 * the push token and attributes.
 */
interface BeaconDatastore {
    fun login(email: String, name: String?)
    fun logout()
    fun addSpecialAttributes(company: String?, jobTitle: String?, avatar: String?)
    fun clear()
    /**
     * clearUserDetails defaults to false when it is omitted.
     */
    fun clearContactFormDraft(clearUserDetails: Boolean = false)
    fun clearPrefilledForm()
    fun clearSessionAttributes()
    fun setInitialValues()
    fun userHasEmail(): Boolean

    var agents: List<BeaconAgent>
    var appId: String
    var beaconId: String
    var installId: String
    /**
     * This is nullable. ChatRepository uses it, with its initials, as the customer's name until a
     * chat envelope is stored.
     */
    var name: String?
    var email: String
    var company: String?
    var jobTitle: String?
    var avatar: String?
    var signature: String
    var isVisitor: Boolean
    var beaconConfigOverrides: BeaconConfigOverrides
    var rawConfig: BeaconConfigApi
    var overrideChatEnabled: Boolean
    var overrideDocsEnabled: Boolean
    var overrideMessagingEnabled: Boolean
    var contactFormDraft: PreFilledForm
    var preFilledForm: PreFilledForm
    var showPrefilledCustomFields: Boolean
    var suggestionArticles: List<SuggestedArticle>
    var sessionAttributes: MutableMap<String, String>
    var userAttributes: MutableMap<String, String>
    var hasPreviousConversations: Boolean
    var logsEnabled: Boolean
    /**
     * PushSubscriptionDelegate writes the Firebase token here and sets pushTokenRegistered to true
     * at the same time.
     */
    var pushToken: String
    var pushTokenRegistered: Boolean
    var shouldIdentifyCustomer: Boolean
    var chatApiUrl: String
    var chatRealtimeUrl: String

    val authType: BeaconAuthType
    val baseDocsUrl: String
    val beaconUser: BeaconUser
    val companyName: String
    val configWithOverrides: BeaconConfigApi
    val chatConfig: ChatConfigApi
    val contactFormOptions: ContactFormConfigApi
    val displayOptions: DisplayConfigApi
    val chatEnabled: Boolean
    val docsEnabled: Boolean
    val messagingEnabled: Boolean
    val enablePreviousMessages: Boolean
}
