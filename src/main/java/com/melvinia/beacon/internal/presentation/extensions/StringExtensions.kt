package com.melvinia.beacon.internal.presentation.extensions

import android.graphics.Color

private const val NAME_PLACEHOLDER = "{{ name }}"

/**
 * Fills every "{{ name }}" with the given name.
 */
fun String.formatName(name: String): String = replace(NAME_PLACEHOLDER, name)

@JvmName("formatNameOrNull")
fun String?.formatName(name: String): String? = this?.formatName(name)

/**
 * A colour written as #RRGGBB or #AARRGGBB.
 */
fun String?.parseColor(): Int = Color.parseColor(this)

/** Whether this mime type is an image's. */
fun String.isImage(): Boolean = startsWith("image/")
