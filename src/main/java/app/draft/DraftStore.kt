/*
 * Keeps per-conversation message drafts in private SharedPreferences, stored as one JSON
 * string-to-string map. Every public call loads the whole map and reads or changes one entry. The
 * mutating calls then write the full map back, so drafts for other conversations survive each save
 * or clear.
 */
package app.draft

import android.content.Context
import android.content.SharedPreferences
import app.json.JsonAdapterProvider
import app.support.JsonConverterProvider
import app.utils.getStringOrEmpty

class DraftStore(
    context: Context,
    private val parser: JsonAdapterProvider
) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // All drafts live in a single JSON map, keyed by conversation id.
    private fun loadDrafts(): MutableMap<String, String> {
        // The prefs file name doubles as the key. A blank stored value yields an empty map instead
        // of being parsed.
        val raw = prefs.getStringOrEmpty(PREFS_NAME).takeIf { it.isNotBlank() }
        val map = raw?.let {
            JsonConverterProvider.createParameterizedAdapter(Map::class.java, String::class.java, String::class.java)
                .fromJson(it)
        } as Map<String, String>?
        return map?.toMutableMap() ?: mutableMapOf()
    }

    private fun saveDrafts(map: Map<String, String>) {
        val jsonAdapter = JsonConverterProvider.createParameterizedAdapter(Map::class.java, String::class.java, String::class.java)
        // apply() updates memory at once and writes to disk asynchronously, so a following
        // loadDrafts already sees the change.
        prefs.edit().putString(PREFS_NAME, jsonAdapter.toJson(map)).apply()
    }

    fun getDraft(conversationId: String): String {
        return loadDrafts()[conversationId] ?: ""
    }

    fun saveDraft(conversationId: String, draft: String) {
        val drafts = loadDrafts()
        drafts[conversationId] = draft
        saveDrafts(drafts)
    }

    fun hasDraft(conversationId: String): Boolean {
        // An empty saved draft counts the same as no draft at all.
        return getDraft(conversationId).isNotEmpty()
    }

    fun clearDraft(conversationId: String) {
        val drafts = loadDrafts()
        drafts.remove(conversationId)
        saveDrafts(drafts)
    }

    companion object {
        private const val PREFS_NAME = "com.melvinia.beacon.prefs.draft"
    }
}
