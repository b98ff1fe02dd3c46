/*
 * Reads text from an intent: a remote-input reply by key, or a string extra that defaults to
 * empty.
 */
package app.ui

import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput

fun Intent.getRemoteInputText(extraKey: String): CharSequence? {
  val remoteInput: Bundle? = RemoteInput.getResultsFromIntent(this)
  return remoteInput?.getCharSequence(extraKey)
}

fun Intent.getStringExtraOrEmpty(extraKey: String): String {
  return getStringExtra(extraKey) ?: ""
}
