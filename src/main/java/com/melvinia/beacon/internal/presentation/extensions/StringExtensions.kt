package com.melvinia.beacon.internal.presentation.extensions

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.util.Linkify

/**
 * Matched exactly, spaces included; "{{name}}" stays as written.
 */
private const val NAME_PLACEHOLDER = "{{ name }}"

/**
 * Fills every "{{ name }}" with the given name.
 */
fun String.formatName(name: String): String = replace(NAME_PLACEHOLDER, name)

/**
 * Both overloads take a String on the JVM, so this one needs its own name.
 */
@JvmName("formatNameOrNull")
fun String?.formatName(name: String): String? = this?.formatName(name)

/**
 * A colour written as #RRGGBB or #AARRGGBB.
 */
fun String?.parseColor(): Int = Color.parseColor(this)

/** Whether this mime type is an image's. */
fun String.isImage(): Boolean = startsWith("image/")

fun String.toSpannableStringBuilder(): SpannableStringBuilder = SpannableStringBuilder(this)

/**
 * Null and "" both give false.
 */
fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/** The text with its web and email addresses as links, without reading it as HTML. */
fun String.linkifyWithoutFromHtml(): CharSequence =
    SpannableString(this).also { Linkify.addLinks(it, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES) }
