package com.melvinia.beacon.internal.presentation.extensions

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * A conversation's title when it has no subject: the date of an ISO-8601 instant, as the user's
 * locale writes it.
 */
fun String.formatForConversationTitle(): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(Instant.parse(this))
