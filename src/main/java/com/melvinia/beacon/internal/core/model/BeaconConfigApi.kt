package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.FocusMode

/**
 * The beacon's config, as the API gives it.
 */
data class BeaconConfigApi(
    val id: String = "",
    val companyName: String = "",
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val display: DisplayConfigApi = DisplayConfigApi(),
    val messaging: MessagingConfigApi = MessagingConfigApi(),
    val docsConfig: DocsConfigApi = DocsConfigApi(),
    val labels: LabelsConfigApi = LabelsConfigApi()
) {
    /** False for invalidBeacon, the config until a beacon's own is stored. */
    fun isValid(): Boolean = id.isNotEmpty()

    /**
     * The config as the app's overrides leave it: an overridden part stays on only when both the
     * config and the override allow it.
     */
    fun withOverrides(overrides: BeaconConfigOverrides): BeaconConfigApi = copy(
        docsEnabled = docsEnabled && overrides.docsEnabled ?: true,
        messagingEnabled = messagingEnabled && overrides.messagingEnabled ?: true,
        messaging = messaging.copy(chatEnabled = messaging.chatEnabled && overrides.chatEnabled ?: true)
    )
}

/** The config until a beacon's own is stored. */
val invalidBeacon = BeaconConfigApi()

/**
 * Every field here and below has a default, so BeaconConfigApi() builds with no data, as
 * invalidBeacon does.
 */
data class DisplayConfigApi(val color: String? = null, val focusMode: FocusMode = FocusMode.NEUTRAL)

/**
 * Chat is off unless the config turns it on; withOverrides can only turn it off, never on.
 */
data class MessagingConfigApi(
    val authType: BeaconAuthType = BeaconAuthType.basic,
    val chatEnabled: Boolean = false,
    val chat: ChatConfigApi = ChatConfigApi(),
    val contactForm: ContactFormConfigApi = ContactFormConfigApi()
)

data class ChatConfigApi(
    val emailTranscriptEnabled: Boolean = false,
    val ratingsEnabled: Boolean = false
)

data class ContactFormConfigApi(
    val showName: Boolean = false,
    val showSubject: Boolean = false,
    val allowAttachments: Boolean = false,
    val customFieldsEnabled: Boolean = false
)

/**
 * Empty until the config gives one.
 */
data class DocsConfigApi(val baseDocsUrl: String = "")

/**
 * basic is the only type and the default in MessagingConfigApi.
 */
@Suppress("EnumEntryName")
enum class BeaconAuthType { basic }
