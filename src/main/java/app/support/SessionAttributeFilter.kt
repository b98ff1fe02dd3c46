/*
 * Drops session attributes whose key is blank or over 200 characters, or whose value is over 10000
 * characters, and logs each removed key; surviving entries keep their order.
 */
package app.support

import timber.log.Timber

internal class SessionAttributeFilter {

    fun filter(sessionAttributes: Map<String, String>): Map<String, String> {
        return sessionAttributes.filter { isValidEntry(it) }
    }

    private fun isValidKey(key: String): Boolean {
        return !key.isBlank() && key.length <= SESSION_KEY_MAX_LENGTH
    }

    private fun isValidValue(value: String): Boolean {
        // An empty value passes, since only its length is checked.
        return value.length <= SESSION_VALUE_MAX_LENGTH
    }

    /**
     * Only the key is logged, never the value.
     */
    private fun isValidEntry(it: Map.Entry<String, String>): Boolean {
        return (isValidKey(it.key) && isValidValue(it.value)).also { isValid ->
            if (!isValid) {
                Timber.d("Session Attribute {${it.key}} removed as it failed validation")
            }
        }
    }

    companion object {
        private const val SESSION_KEY_MAX_LENGTH = 200
        private const val SESSION_VALUE_MAX_LENGTH = 10000
    }
}
