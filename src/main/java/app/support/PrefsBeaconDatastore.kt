package app.support

import android.content.SharedPreferences
import app.json.JsonAdapterProvider
import app.utils.getStringOrDefault
import app.utils.getStringOrEmpty
import app.utils.isValidEmail
import chat.mapping.UuidGenerator
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.SpecialUserAttributesCheckResult
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import timber.log.Timber

/**
 * Keeps the Beacon user, session and config state in the given SharedPreferences under the fixed
 * keys in the companion object. Nearly every property has no backing field and reads or writes
 * prefs on each access. The unchecked casts this suppresses are those on JSON parsed into lists
 * and maps.
 */
@Suppress("UNCHECKED_CAST")
internal class PrefsBeaconDatastore(
    private val prefs: SharedPreferences,
    private val sessionAttributeMapCleaner: SessionAttributeFilter = SessionAttributeFilter(),
    private val userSpecialAttributesValidator: SpecialAttributeSanitizer =
        SpecialAttributeSanitizer(AttributeValidatorProvider.provide()),
    private val sdkUpgradeCallback: SdkUpgradeCallback = DefaultSdkUpgradeCallback(),
    private val parser: JsonAdapterProvider = JsonConverterProvider,
    private val uuidIdGenerator: UuidGenerator = UuidGenerator()
) : BeaconDatastore {

    /**
     * Marks the user as identified. A signature is tied to the email it came with, so it is
     * dropped only when the email really changes.
     */
    override fun login(email: String, name: String?) {
        isVisitor = false
        this.name = name
        // Reads the stored email before the assignment below overwrites it. Moving that assignment
        // up would make this comparison always equal, and a stale signature would survive an email
        // change.
        if (this.email != email) {
            val hasSignature = this.signature.isNotEmpty()
            if (hasSignature) {
                Timber.w("The signature associated with the previous Email: ${this.email} has been removed")
                this.signature = ""
            }
        }
        // Goes through the validating email setter: a blank value removes the key, and an invalid
        // one leaves the previous email in place.
        this.email = email
    }

    /**
     * Wipes the user, session, push and form state, but keeps beaconId, appId, the config, the
     * overrides and the agents. The setters for name, company, jobTitle, avatar, email and
     * userAttributes each flag the customer for identification as a side effect.
     */
    override fun logout() {
        email = ""
        signature = ""
        name = null
        company = null
        jobTitle = null
        avatar = null
        // Routed through saveValueAndIdentify, so an empty JSON map is stored rather than the key
        // being removed.
        userAttributes = HashMap()
        clearSessionAttributes()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = EMPTY_PREFILLED_FORM
        contactFormDraft = EMPTY_PREFILLED_FORM
        isVisitor = true
        // Blanking installId makes setInitialValues below generate a fresh UUID, so a logged-out
        // user gets a new install id.
        installId = ""
        hasPreviousConversations = false
        setInitialValues()
    }

    /**
     * The properties have no backing fields, so only the constructor parameters must be ready
     * here. The install id is ensured before the upgrade callback runs, so the callback can read
     * it.
     */
    init {
        setInitialValues()
        migrateSdkVersion()
    }

    private fun flagCustomerForIdentification() {
        shouldIdentifyCustomer = true
    }

    private fun saveSdkVersion(version: SdkVersion) {
        prefs.edit().putString(BECN_SDK_VERSION_KEY, version.value).apply()
    }

    /**
     * Shared by the identity setters. Every call sets shouldIdentifyCustomer, even when the value
     * is unchanged. A null value removes the key, as SharedPreferences treats putString with null
     * as remove.
     */
    private fun saveValueAndIdentify(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
        flagCustomerForIdentification()
    }

    /**
     * Falls back to SdkVersion.DEFAULT when nothing is stored, as on a first start or after
     * clear() has wiped the key.
     */
    private fun loadSdkVersion(): SdkVersion =
        SdkVersion(prefs.getStringOrDefault(BECN_SDK_VERSION_KEY, SdkVersion.DEFAULT.value))

    /**
     * Hands the stored and current versions to SdkVersionUpgrader, which decides whether to invoke
     * the callback with this datastore. The current version is then saved on every start, so the
     * next start compares against it.
     */
    private fun migrateSdkVersion() {
        val currentVersion = SdkVersion("4.0.2")
        SdkVersionUpgrader.runOnUpgrade(
            oldVersion = loadSdkVersion(),
            newVersion = currentVersion
        ) { sdkUpgradeCallback.onUpgrade(this) }
        saveSdkVersion(currentVersion)
    }

    /**
     * Agents and config belong to one beacon, so both are dropped when the beacon id changes. The
     * config setter commits synchronously.
     */
    private fun resetBeaconState() {
        agents = emptyList()
        rawConfig = invalidBeacon
    }

    /**
     * Stores the validator's results, not the raw inputs. Each of the three writes flags the
     * customer for identification.
     */
    override fun addSpecialAttributes(company: String?, jobTitle: String?, avatar: String?) {
        val result: SpecialUserAttributesCheckResult =
            userSpecialAttributesValidator.check(company, jobTitle, avatar)
        this.company = result.validCompany
        this.jobTitle = result.validJobTitle
        this.avatar = result.validAvatarURL
    }

    /**
     * commit() empties the prefs synchronously, including the stored SDK version and the install
     * id. setInitialValues then writes a new install id straight away.
     */
    override fun clear() {
        prefs.edit().clear().commit()
        setInitialValues()
    }

    /**
     * A visitor's name and email are only cleared on request. An identified user keeps them. The
     * name becomes an empty string rather than null, while the email key is removed by the blank
     * branch of its setter.
     */
    override fun clearContactFormDraft(clearUserDetails: Boolean) {
        if (isVisitor && clearUserDetails) {
            this.name = ""
            this.email = ""
        }
        contactFormDraft = EMPTY_PREFILLED_FORM
    }

    override fun clearPrefilledForm() {
        preFilledForm = EMPTY_PREFILLED_FORM
    }

    /**
     * Passes through the sessionAttributes setter, so the empty map is filtered and stored as JSON
     * like any other.
     */
    override fun clearSessionAttributes() {
        sessionAttributes = HashMap()
    }

    /**
     * Stored as a JSON list. A blank string, or a parse that yields null, gives an empty list.
     */
    override var agents: List<BeaconAgent>
        get() {
            val json = prefs.getStringOrEmpty(BECN_AGENTS_KEY)
            return if (json.isNotBlank()) {
                JsonConverterProvider.createParameterizedAdapter(
                    List::class.java,
                    BeaconAgent::class.java
                ).fromJson(json) as List<BeaconAgent>?
            } else {
                emptyList()
            }.orEmpty()
        }
        set(value) {
            prefs.edit().putString(
                BECN_AGENTS_KEY,
                JsonConverterProvider.createParameterizedAdapter<List<*>>(List::class.java, BeaconAgent::class.java).toJson(value)
            ).apply()
        }

    /**
     * Defaults to an empty string when unset.
     */
    override var appId: String
        get() = prefs.getStringOrEmpty(BECN_APP_ID_KEY)
        set(value) {
            prefs.edit().putString(BECN_APP_ID_KEY, value).apply()
        }

    /**
     * Like the other config-derived values, this re-parses both the raw config and the overrides
     * on every read.
     */
    override val authType: BeaconAuthType get() = configWithOverrides.messaging.authType

    override var avatar: String?
        get() = prefs.getString(BECN_AVATAR_KEY, null)
        set(value) = saveValueAndIdentify(BECN_AVATAR_KEY, value)

    override val baseDocsUrl: String get() = configWithOverrides.docsConfig.baseDocsUrl

    /**
     * Missing or null-parsing JSON yields emptyBeaconConfigOverrides(), so callers never get null.
     */
    override var beaconConfigOverrides: BeaconConfigOverrides
        get() {
            val json = prefs.getStringOrEmpty(BECN_CONFIG_OVERRIDES_KEY)
            val data = if (json.isNotBlank()) JsonConverterProvider
                .createAdapter(BeaconConfigOverrides::class.java)
                .fromJson(json)
            else emptyBeaconConfigOverrides()
            return data ?: emptyBeaconConfigOverrides()
        }
        set(value) {
            prefs.edit().putString(
                BECN_CONFIG_OVERRIDES_KEY,
                JsonConverterProvider.createAdapter(BeaconConfigOverrides::class.java).toJson(value)
            ).apply()
        }

    /**
     * Changing the id clears agents and config through resetBeaconState. Setting the same id keeps
     * them.
     */
    override var beaconId: String
        get() = prefs.getStringOrEmpty(BECN_BEACON_ID_KEY)
        set(value) {
            // Must be read before the write. apply() updates the in-memory prefs at once, so a
            // later read would always match the new value.
            val valueHasChanged = beaconId != value
            prefs.edit().putString(BECN_BEACON_ID_KEY, value).apply()
            if (valueHasChanged) resetBeaconState()
        }

    /**
     * Assembled from six separate prefs reads on each access. Changing it means writing the
     * individual properties.
     */
    override val beaconUser: BeaconUser
        get() = BeaconUser(
            email = email,
            name = name,
            company = company,
            jobTitle = jobTitle,
            avatar = avatar,
            customAttributes = userAttributes
        )

    override val chatConfig: ChatConfigApi get() = configWithOverrides.messaging.chat

    /** Where the chat API and its realtime channel are: a base URL (http) and a ws or wss URL. */
    override var chatApiUrl: String
        get() = prefs.getStringOrEmpty(BECN_CHAT_API_URL_KEY)
        set(value) = prefs.edit().putString(BECN_CHAT_API_URL_KEY, value).apply()

    override var chatRealtimeUrl: String
        get() = prefs.getStringOrEmpty(BECN_CHAT_REALTIME_URL_KEY)
        set(value) = prefs.edit().putString(BECN_CHAT_REALTIME_URL_KEY, value).apply()

    override val chatEnabled: Boolean get() = configWithOverrides.messaging.chatEnabled

    /**
     * A null value removes the key.
     */
    override var company: String?
        get() = prefs.getString(BECN_COMPANY_KEY, null)
        set(value) = saveValueAndIdentify(BECN_COMPANY_KEY, value)

    /**
     * Taken from rawConfig alone, so overrides do not affect it.
     */
    override val companyName: String get() = rawConfig.companyName

    /**
     * Parses both JSON blobs on every call. For example, reading chatEnabled and then chatConfig
     * parses four times.
     */
    override val configWithOverrides: BeaconConfigApi
        get() = rawConfig.withOverrides(beaconConfigOverrides)

    /**
     * Returns EMPTY_PREFILLED_FORM when nothing usable is stored.
     */
    override var contactFormDraft: PreFilledForm
        get() {
            val json = prefs.getStringOrEmpty(BECN_SAVED_CONTACT_FORM_DRAFT_KEY)
            val draft = if (json.isNotBlank()) JsonConverterProvider
                .createAdapter(PreFilledForm::class.java)
                .fromJson(json)
            else EMPTY_PREFILLED_FORM
            return draft ?: EMPTY_PREFILLED_FORM
        }
        set(draft) = prefs.edit().putString(
            BECN_SAVED_CONTACT_FORM_DRAFT_KEY,
            JsonConverterProvider.createAdapter(PreFilledForm::class.java).toJson(draft)
        ).apply()

    override val contactFormOptions: ContactFormConfigApi
        get() = configWithOverrides.messaging.contactForm

    override val displayOptions: DisplayConfigApi get() = configWithOverrides.display

    override val docsEnabled: Boolean get() = configWithOverrides.docsEnabled

    /**
     * Example traces: "  " removes the key, and "abc" (if isValidEmail rejects it) is only logged
     * and the old email stays. A valid address is saved and flags identification.
     */
    override var email: String
        get() = prefs.getStringOrEmpty(BECN_EMAIL_KEY)
        set(value) {
            if (value.isBlank()) {
                prefs.edit().remove(BECN_EMAIL_KEY).apply()
                Timber.w("Email is empty/blank so removing")
            } else {
                val valid = value.isValidEmail()
                if (valid) {
                    saveValueAndIdentify(BECN_EMAIL_KEY, value)
                } else {
                    Timber.w("Email: $value *not* saved as was invalid")
                }
            }
        }

    /**
     * Read from the overrides only, not from the merged config.
     */
    override val enablePreviousMessages: Boolean get() = beaconConfigOverrides.enablePreviousMessages

    /**
     * False until something records that a conversation exists. logout resets it.
     */
    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(BECN_HAS_PREVIOUS_CONVERSATIONS_KEY, false)
        set(value) = prefs.edit().putBoolean(BECN_HAS_PREVIOUS_CONVERSATIONS_KEY, value).apply()

    /**
     * Empty only until setInitialValues runs, which the constructor, logout and clear all trigger.
     */
    override var installId: String
        get() = prefs.getStringOrEmpty(BECN_INSTALL_ID_KEY)
        set(value) = prefs.edit().putString(BECN_INSTALL_ID_KEY, value).apply()

    override var jobTitle: String?
        get() = prefs.getString(BECN_JOB_TITLE_KEY, null)
        set(value) = saveValueAndIdentify(BECN_JOB_TITLE_KEY, value)

    /**
     * Off unless explicitly enabled.
     */
    override var logsEnabled: Boolean
        get() = prefs.getBoolean(BECN_LOGS_ENABLED_KEY, false)
        set(value) {
            prefs.edit().putBoolean(BECN_LOGS_ENABLED_KEY, value).apply()
        }

    override val messagingEnabled: Boolean get() = configWithOverrides.messagingEnabled

    /**
     * A null name removes the key, while an empty string is stored as is.
     */
    override var name: String?
        get() = prefs.getString(BECN_NAME_KEY, null)
        set(value) = saveValueAndIdentify(BECN_NAME_KEY, value)

    /**
     * An unset override counts as enabled. The setter does a read-copy-write of the whole
     * overrides object, so the other override fields are preserved.
     */
    override var overrideChatEnabled: Boolean
        get() = beaconConfigOverrides.chatEnabled ?: true
        set(value) { beaconConfigOverrides = beaconConfigOverrides.copy(chatEnabled = value) }

    override var overrideDocsEnabled: Boolean
        get() = beaconConfigOverrides.docsEnabled ?: true
        set(value) { beaconConfigOverrides = beaconConfigOverrides.copy(docsEnabled = value) }

    override var overrideMessagingEnabled: Boolean
        get() = beaconConfigOverrides.messagingEnabled ?: true
        set(value) { beaconConfigOverrides = beaconConfigOverrides.copy(messagingEnabled = value) }

    /**
     * Separate key from contactFormDraft. clearPrefilledForm and logout reset it to
     * EMPTY_PREFILLED_FORM.
     */
    override var preFilledForm: PreFilledForm
        get() {
            val json = prefs.getStringOrEmpty(BECN_PREFILL_FORM_KEY)
            val form = if (json.isNotBlank()) JsonConverterProvider
                .createAdapter(PreFilledForm::class.java)
                .fromJson(json)
            else EMPTY_PREFILLED_FORM
            return form ?: EMPTY_PREFILLED_FORM
        }
        set(form) = prefs.edit().putString(
            BECN_PREFILL_FORM_KEY,
            JsonConverterProvider.createAdapter(PreFilledForm::class.java).toJson(form)
        ).apply()

    /**
     * Empty when no token is stored. logout also resets pushTokenRegistered, so a new token must
     * be registered again.
     */
    override var pushToken: String
        get() = prefs.getStringOrEmpty(BECN_PUSH_TOKEN_KEY)
        set(value) = prefs.edit().putString(BECN_PUSH_TOKEN_KEY, value).apply()

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(BECN_PUSH_TOKEN_REGISTERED_KEY, false)
        set(value) = prefs.edit().putBoolean(BECN_PUSH_TOKEN_REGISTERED_KEY, value).apply()

    /**
     * Falls back to invalidBeacon when missing or unparsable to null. The setter uses commit(), so
     * the write is on disk before it returns, unlike the apply()-based setters.
     */
    override var rawConfig: BeaconConfigApi
        get() {
            val json = prefs.getStringOrEmpty(BECN_CONFIG_KEY)
            val config = if (json.isNotBlank()) JsonConverterProvider
                .createAdapter(BeaconConfigApi::class.java)
                .fromJson(json)
            else invalidBeacon
            return config ?: invalidBeacon
        }
        set(value) {
            prefs.edit().putString(
                BECN_CONFIG_KEY,
                JsonConverterProvider.createAdapter(BeaconConfigApi::class.java).toJson(value)
            ).commit()
        }

    /**
     * The getter returns a fresh mutable copy each time. Changing it does not persist; the map
     * must be assigned back.
     */
    override var sessionAttributes: MutableMap<String, String>
        get() {
            val json = prefs.getStringOrEmpty(BECN_SESSION_ATTRIBUTES_KEY)

            return when (json.isNotBlank()) {
                true -> JsonConverterProvider
                    .createParameterizedAdapter(
                        MutableMap::class.java,
                        String::class.java,
                        String::class.java
                    )
                    .fromJson(json) as Map<String, String>?
                false -> null
            }.orEmpty().toMutableMap()
        }
        set(value) {
            // Stored only after sessionAttributeMapCleaner has filtered it, so a read-back can
            // hold fewer or different entries than were assigned.
            val sanitized = sessionAttributeMapCleaner.filter(value)
            prefs
                .edit()
                .putString(
                    BECN_SESSION_ATTRIBUTES_KEY,
                    JsonConverterProvider
                        .createParameterizedAdapter(
                            MutableMap::class.java,
                            String::class.java,
                            String::class.java
                        )
                        .toJson(sanitized.toMutableMap())
                )
                .apply()
        }

    /**
     * The only assignment in this class sets it to true, through saveValueAndIdentify. clear()
     * drops it back to the false default.
     */
    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(BECN_SHOULD_IDENTIFY_CUSTOMER_KEY, false)
        set(value) = prefs.edit().putBoolean(BECN_SHOULD_IDENTIFY_CUSTOMER_KEY, value).apply()

    /**
     * Defaults to true, unlike the other Boolean flags here.
     */
    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(BECN_CUSTOM_PREFILLED_FIELDS_KEY, true)
        set(value) = prefs.edit().putBoolean(BECN_CUSTOM_PREFILLED_FIELDS_KEY, value).apply()

    /**
     * login clears it when the email changes, and logout clears it too.
     */
    override var signature: String
        get() = prefs.getStringOrEmpty(BECN_SIGNATURE_KEY)
        set(value) = prefs.edit().putString(BECN_SIGNATURE_KEY, value).apply()

    /**
     * Stored as a JSON list. Blank or null-parsing JSON gives an empty list.
     */
    override var suggestionArticles: List<SuggestedArticle>
        get() {
            val json = prefs.getStringOrEmpty(BECN_ARTICLE_SUGGESTION_KEY)
            return (if (json.isNotBlank()) JsonConverterProvider
                .createParameterizedAdapter(List::class.java, SuggestedArticle::class.java)
                .fromJson(json) as List<SuggestedArticle>?
            else emptyList()).orEmpty()
        }
        set(value) = prefs
            .edit()
            .putString(
                BECN_ARTICLE_SUGGESTION_KEY,
                JsonConverterProvider.createParameterizedAdapter<List<*>>(List::class.java, SuggestedArticle::class.java).toJson(value)
            )
            .apply()

    /**
     * Like sessionAttributes, reads return a detached copy. Unlike them, writes are not filtered,
     * and every write flags the customer for identification.
     */
    override var userAttributes: MutableMap<String, String>
        get() {
            val json = prefs.getStringOrEmpty(BECN_USER_ATTRIBS_KEY)
            return when (json.isNotBlank()) {
                true -> JsonConverterProvider
                    .createParameterizedAdapter(Map::class.java, String::class.java, String::class.java)
                    .fromJson(json) as Map<String, String>?
                false -> null
            }.orEmpty().toMutableMap()
        }
        set(value) = saveValueAndIdentify(
            BECN_USER_ATTRIBS_KEY,
            JsonConverterProvider
                .createParameterizedAdapter(Map::class.java, String::class.java, String::class.java)
                .toJson(value)
        )

    /**
     * Defaults to true, so a fresh install counts as a visitor until login sets it to false.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(BECN_IS_VISITOR_KEY, true)
        set(value) = prefs.edit().putBoolean(BECN_IS_VISITOR_KEY, value).apply()

    /**
     * Safe to call repeatedly: it generates a UUID only while installId is empty, so an existing
     * id is never replaced here.
     */
    override fun setInitialValues() {
        if (installId.isEmpty()) installId = uuidIdGenerator.generate()
    }

    /**
     * The email setter never stores a blank value, so a true result means a value passed
     * isValidEmail when it was saved.
     */
    override fun userHasEmail(): Boolean {
        return email.isNotEmpty()
    }

    /**
     * These strings are the persisted key names. Renaming one orphans the value already stored
     * under the old key.
     */
    companion object {
        private const val BECN_SDK_VERSION_KEY = "com.melvinia.beacon.SDK_VERSION"
        private const val BECN_AGENTS_KEY = "com.melvinia.beacon.AGENTS"
        private const val BECN_APP_ID_KEY = "com.melvinia.beacon.APP_ID"
        private const val BECN_AVATAR_KEY = "com.melvinia.beacon.AVATAR"
        private const val BECN_CONFIG_OVERRIDES_KEY = "com.melvinia.beacon.CONFIG_OVERRIDES"
        private const val BECN_BEACON_ID_KEY = "com.melvinia.beacon.BEACON_ID"
        private const val BECN_COMPANY_KEY = "com.melvinia.beacon.COMPANY"
        private const val BECN_SAVED_CONTACT_FORM_DRAFT_KEY = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
        private const val BECN_EMAIL_KEY = "com.melvinia.beacon.EMAIL"
        private const val BECN_HAS_PREVIOUS_CONVERSATIONS_KEY = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
        private const val BECN_INSTALL_ID_KEY = "com.melvinia.beacon.INSTALL_ID"
        private const val BECN_JOB_TITLE_KEY = "com.melvinia.beacon.JOB_TITLE"
        private const val BECN_LOGS_ENABLED_KEY = "com.melvinia.beacon.LOGS_ENABLED"
        private const val BECN_NAME_KEY = "com.melvinia.beacon.NAME"
        private const val BECN_PREFILL_FORM_KEY = "com.melvinia.beacon.PREFILL_FORM"
        private const val BECN_PUSH_TOKEN_KEY = "com.melvinia.beacon.PUSH_TOKEN"
        private const val BECN_PUSH_TOKEN_REGISTERED_KEY = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val BECN_CONFIG_KEY = "com.melvinia.beacon.CONFIG"
        private const val BECN_SESSION_ATTRIBUTES_KEY = "com.melvinia.beacon.SESSION_ATTRIBUTES"
        private const val BECN_SHOULD_IDENTIFY_CUSTOMER_KEY = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
        private const val BECN_CUSTOM_PREFILLED_FIELDS_KEY = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        private const val BECN_SIGNATURE_KEY = "com.melvinia.beacon.SIGNATURE"
        /**
         * Suggestion lists saved under a different key are not read by suggestionArticles.
         */
        private const val BECN_ARTICLE_SUGGESTION_KEY =
            "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
        private const val BECN_USER_ATTRIBS_KEY = "com.melvinia.beacon.USER_ATTRIBUTES"
        private const val BECN_IS_VISITOR_KEY = "com.melvinia.beacon.IS_VISITOR"
        private const val BECN_CHAT_API_URL_KEY = "com.melvinia.beacon.CHAT_API_URL"
        private const val BECN_CHAT_REALTIME_URL_KEY = "com.melvinia.beacon.CHAT_REALTIME_URL"
    }
}
