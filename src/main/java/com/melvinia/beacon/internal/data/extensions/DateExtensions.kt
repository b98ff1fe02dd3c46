package com.melvinia.beacon.internal.data.extensions

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/** Dates of the chat API: ISO 8601 with their offset. */
fun OffsetDateTime.formatToApi(): String = format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * Throws DateTimeParseException when the text lacks an offset or isn't ISO 8601.
 */
fun String.parseToOffsetDateTime(): OffsetDateTime = OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
