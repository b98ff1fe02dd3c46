/*
 * Delegates email validation to the common check, which is imported under an alias so the call
 * does not resolve to this same function.
 */
package app.utils

import com.melvinia.common.extensions.isValidEmail as isValidEmailAddress

fun String.isValidEmail(): Boolean = isValidEmailAddress()
