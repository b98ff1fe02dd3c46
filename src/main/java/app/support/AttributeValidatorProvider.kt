package app.support

import com.melvinia.common.validator.UrlValidator

/**
 * Each call returns a new UrlValidator, so callers never share one.
 */
internal object AttributeValidatorProvider {
    /** The check that an avatar attribute must pass. */
    fun provide(): UrlValidator = UrlValidator()
}
