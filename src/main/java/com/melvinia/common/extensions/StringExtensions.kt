package com.melvinia.common.extensions

private val EMAIL_ADDRESS = Regex("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")

/** Whether the text is an email address, as in name@example.com. */
fun String.isValidEmail(): Boolean = EMAIL_ADDRESS.matches(this)
