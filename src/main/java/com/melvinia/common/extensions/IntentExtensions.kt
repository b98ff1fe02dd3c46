/*
 * Reads typed values from an Intent's extras Bundle by key, either at once or through a Lazy. Each
 * function keeps the stored value only if it is an instance of the reified type T and otherwise
 * returns the default. The require variants throw IllegalArgumentException when the result is
 * still null.
 */
package com.melvinia.common.extensions

import android.content.Intent

inline fun <reified T> Intent.getExtra(
  key: String,
  defaultValue: T? = null
): T? {
  var result = defaultValue

  extras?.let { bags ->
    bags[key]?.let { bag ->
      if (bag is T) {
        // A value of another type is skipped, so an Int stored under the key and read as String
        // gives the default.
        result = bag
      }
    }
  }

  return result
}

inline fun <reified T> Intent.requireExtra(
  key: String,
  defaultValue: T? = null,
  noinline errorMessage: (() -> String)? = null
): T {
  var result = defaultValue
  var message = errorMessage

  val extra = extras

  if (extra != null) {
    val bag = extra[key]

    if (bag != null) {
      if (bag is T) {
        result = bag
      }
    }

    result.let {
      if (message == null) {
        message = { "Required Bundle extra with key: \"$key\" is null!" }
      }
      // With extras present, this throws using the key-specific message.
      require(value = result != null, lazyMessage = message!!)
    }
  }

  // Message is still null here only when the Intent has no extras, so this message leaves out the
  // key.
  if (message == null) message = { "Required Bundle extra is null!" }

  requireNotNull(result) { message!!() }

  return result!!
}

inline fun <reified T> Intent.extra(
  key: String,
  defaultValue: T? = null
): Lazy<T?> = lazy {
  // The lookup runs once, on first access, so later changes to the extras are not seen.
  var value: T? = defaultValue

  extras?.let { bags ->
    bags[key]?.let { bag ->
      if (bag is T) {
        value = bag
      }
    }
  }

  value
}

inline fun <reified T> Intent.extraNotNull(
  key: String,
  defaultValue: T? = null,
  noinline errorMessage: (() -> String)? = null
) = lazy {
  // Any failure is thrown on first access to the Lazy, not when extraNotNull is called.
  var value: T? = defaultValue

  var message = errorMessage

  extras?.let { bags ->
    bags[key]?.let { bag ->
      if (bag is T) {
        value = bag
      }
    }

    value.let {
      if (message == null) {
        message = { "Required Bundle extra with key: \"$key\" is null!" }
      }
      require(value = value != null, lazyMessage = message!!)
    }
  }

  // As in requireExtra, this applies only when extras is null.
  if (message == null) message = { "Required Bundle extra is null!" }

  requireNotNull(value) { message!!() }

  value!!
}
