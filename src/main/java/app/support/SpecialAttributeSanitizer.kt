/*
 * Cleans three profile attributes before use: company and job title are shortened rather than
 * rejected, while the avatar URL is kept or dropped as a whole by the injected validator.
 */
package app.support

import com.melvinia.beacon.internal.core.model.SpecialUserAttributesCheckResult
import com.melvinia.common.validator.UrlValidator
import timber.log.Timber

internal class SpecialAttributeSanitizer(private val specialAttributesValidator: UrlValidator) {

    fun check(
        company: String?,
        jobTitle: String?,
        avatarUrl: String?
    ): SpecialUserAttributesCheckResult {
        return SpecialUserAttributesCheckResult(
            validCompany = company.truncateValue(),
            validJobTitle = jobTitle.truncateValue(),
            validAvatarURL = nullIfInvalid(avatarUrl)
        )
    }

    private fun String?.truncateValue(): String? {
        // A 75-character value becomes its first 60 characters and is logged. Null stays null, and
        // because both lengths then count as 0, nothing is logged.
        return this?.take(ATTRIBUTE_VALUE_MAX_LENGTH).also {
            if ((it?.length ?: 0) < (this?.length ?: 0)) {
                Timber.d("Special attribute with value: $this was truncated to $it as it exceeded max length")
            }
        }
    }

    private fun nullIfInvalid(value: String?): String? {
        // A null URL is returned unchanged without consulting the validator.
        if (value != null && !specialAttributesValidator.isValid(value)) {
            Timber.d("Special attribute with value: $value removed as it failed validation")
            return null
        }
        return value
    }

    companion object {
        private const val ATTRIBUTE_VALUE_MAX_LENGTH = 60
    }
}
