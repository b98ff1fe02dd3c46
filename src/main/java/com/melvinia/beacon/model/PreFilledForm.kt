package com.melvinia.beacon.model

/**
 * Values that fill the contact form: given by the app, or a draft the user left.
 * Attachments are the files' URIs.
 */
data class PreFilledForm(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val attachments: List<String> = emptyList(),
    val customFieldValues: Map<Int, String> = emptyMap(),
    val email: String = ""
)

/**
 * Every text empty, with no attachments or custom values.
 */
val EMPTY_PREFILLED_FORM = PreFilledForm()
