/*
 * String getters that never return null: absent keys give an empty string or the given default.
 */
package app.utils

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String): String = getString(key, null).orEmpty()

internal fun SharedPreferences.getStringOrDefault(key: String, defaultValue: String): String {
    // A stored empty string is returned as-is; only a missing value falls back.
    return getString(key, null).let {
        if (it == null) {
            defaultValue
        } else {
            it
        }
    }
}
