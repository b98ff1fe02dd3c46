/*
 * Checks that PrefsBeaconDatastore persists what it is given. Values are written through the Koin
 * instance and read back through a new instance over the same preferences file. The file also
 * covers how login, logout and a changed email affect the stored identity, the one-time upgrade
 * callback keyed on a stored version string, and the JSON adapters for the models.
 */
package app.support

import android.content.Context
import app.json.JsonAdapterProvider
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsBeaconDatastoreTest : KoinComponent {
    private val datastore: BeaconDatastore by inject()
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.melvinia.beacon.prefs", Context.MODE_PRIVATE)

    @Test
    fun keepsWhatItIsGivenAcrossInstances() {
        datastore.login("ana@example.com", "Ana")
        datastore.email = "not an email"
        // The blank key is dropped on read-back, which leaves only the plan entry.
        datastore.sessionAttributes = mutableMapOf("plan" to "pro", " " to "a blank key is dropped")
        // Company and job title are kept, but the avatar given here reads back as null.
        datastore.addSpecialAttributes("Acme", "Engineer", "ftp://avatar")
        datastore.rawConfig = BeaconConfigApi(id = "b1", docsEnabled = true, messaging = MessagingConfigApi(chatEnabled = true))
        // The override wins over the config's chatEnabled and is reported back as a
        // BeaconConfigOverrides value.
        datastore.overrideChatEnabled = false
        datastore.preFilledForm = PreFilledForm(name = "Ana", customFieldValues = mapOf(7 to "Pro"))
        datastore.contactFormDraft = PreFilledForm(message = "Hello", attachments = listOf("content://files/1"))
        datastore.suggestionArticles = listOf(
            SuggestedArticle.SuggestedArticleWithId("a1"),
            SuggestedArticle.SuggestedArticleWithUrl("Docs", "https://example.com/docs")
        )
        datastore.agents = listOf(BeaconAgent("Alice Ford", "AF", null))

        // A second instance over the same preferences proves the values were stored, not just held
        // in memory.
        val again = PrefsBeaconDatastore(prefs)
        assertEquals("ana@example.com", again.email)
        assertFalse(again.isVisitor)
        assertEquals(mapOf("plan" to "pro"), again.sessionAttributes)
        assertEquals(listOf("Acme", "Engineer", null), listOf(again.company, again.jobTitle, again.avatar))
        assertTrue(again.docsEnabled)
        assertFalse("the override turns chat off", again.chatEnabled)
        assertEquals(BeaconConfigOverrides(chatEnabled = false), again.beaconConfigOverrides)
        assertEquals(mapOf(7 to "Pro"), again.preFilledForm.customFieldValues)
        assertEquals(PreFilledForm(message = "Hello", attachments = listOf("content://files/1")), again.contactFormDraft)
        assertEquals(datastore.suggestionArticles, again.suggestionArticles)
        assertEquals("Alice Ford", again.agents.single().name)
        assertEquals(datastore.installId, again.installId)

        val installId = again.installId
        // Logging out makes the store a visitor again, empties the email and issues a new install
        // id.
        again.logout()
        assertTrue(again.isVisitor)
        assertEquals("", again.email)
        assertNotEquals("logout makes a new install id", installId, again.installId)
        again.clearContactFormDraft()
        assertEquals(PreFilledForm(), again.contactFormDraft)
    }

    @Test
    fun aNewEmailDropsTheSignatureOfTheOldOne() {
        datastore.login("ana@example.com", null)
        datastore.signature = "signed"
        datastore.login("ana@example.com", "Ana")
        assertEquals("signed", datastore.signature)
        datastore.login("sam@example.com", null)
        // The signature survives a repeat login with the same email, even with a new name. It is
        // cleared to empty once the email changes.
        assertEquals("", datastore.signature)
    }

    @Test
    fun theUpgradeStepRunsOnceForAnOlderStoredVersion() {
        // commit writes at once, so the constructor below reads the older version.
        prefs.edit().putString("com.melvinia.beacon.SDK_VERSION", "3.9.10").commit()
        var upgrades = 0
        PrefsBeaconDatastore(prefs, sdkUpgradeCallback = { upgrades++ })
        PrefsBeaconDatastore(prefs, sdkUpgradeCallback = { upgrades++ })
        // The first construction sees the older version, runs the callback and stores the current
        // version. The second sees the current version and does not run it.
        assertEquals(1, upgrades)
        assertEquals("4.0.2", prefs.getString("com.melvinia.beacon.SDK_VERSION", null))
    }

    @Test
    fun theJsonProviderReadsAndWritesTheModels() {
        val json: JsonAdapterProvider by inject()
        val config = json.createAdapter(BeaconConfigApi::class.java).fromJson(
            """{"id":"b1","docsEnabled":true,"display":{"color":"#32a8d9","zIndex":1050},
               "messaging":{"authType":"basic","chatEnabled":true,"contactForm":{"showName":true}}}"""
        )!!
        assertEquals("#32a8d9", config.display.color)
        assertTrue(config.messaging.contactForm.showName)
        // messagingEnabled is absent from this JSON, so it takes its default of false.
        assertFalse("what the JSON lacks takes its default", config.messagingEnabled)
        val agents = JsonConverterProvider.createParameterizedAdapter(List::class.java, BeaconAgent::class.java)
        // Serialising an agent leaves out the null third field.
        assertEquals("""[{"name":"Alice Ford","initials":"AF"}]""", agents.toJson(listOf(BeaconAgent("Alice Ford", "AF", null))))
        // The JSON literal null yields a null model, not an exception.
        assertNull(json.createAdapter(BeaconConfigApi::class.java).fromJson("null"))
    }
}
