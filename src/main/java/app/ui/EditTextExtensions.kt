/*
 * EditText helpers that wrap text watchers and IME and focus listeners in lambdas, move the
 * cursor, and report when typing starts and stops through a restartable countdown.
 */
package app.ui

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

internal fun EditText.addAfterTextChangedListener(
    action: (Editable) -> Unit
): TextWatcher {
    // Only afterTextChanged is wired; the other two callbacks stay null and do nothing.
    return addTextWatcher(afterTextChanged = action)
}

internal fun EditText.addTextWatcher(
    beforeTextChanged: ((s: CharSequence, start: Int, count: Int, after: Int) -> Unit)? = null,
    onTextChanged: ((s: CharSequence, start: Int, before: Int, count: Int) -> Unit)? = null,
    afterTextChanged: ((Editable) -> Unit)? = null
): TextWatcher {

    val textWatcher = object : TextWatcher {

        override fun afterTextChanged(s: Editable) {
            afterTextChanged?.invoke(s)
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
            beforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            onTextChanged?.invoke(s, start, before, count)
        }
    }

    addTextChangedListener(textWatcher)

    // The watcher is returned so the caller can later pass it to removeTextChangedListener.
    return textWatcher
}

internal fun EditText.moveCursorToEnd() {
    setSelection(text.length)
}

internal fun EditText.moveCursorToStart() {
    setSelection(0)
}

internal fun EditText.setOnImeAction(
    imeAction: Int = EditorInfo.IME_ACTION_DONE,
    allowEnterKey: Boolean = false,
    runAction: () -> Unit
) {
    this.setOnEditorActionListener { textView: TextView, actionId: Int, event: KeyEvent? ->
        when {
            actionId == imeAction -> true
            // Enter with IME_NULL is accepted only on key down, so a hardware key press runs the
            // action once rather than for both down and up.
            allowEnterKey && actionId == EditorInfo.IME_NULL && event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN -> true
            else -> false

        }.also {
            // Returning true consumes the event, and runAction runs only in that case.
            if (it) runAction()
        }
    }
}

internal fun EditText.setOnFocusChangedListener(runAction: (Boolean) -> Unit) {
    setOnFocusChangeListener { v, hasFocus ->
        runAction(hasFocus)
    }
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun EditText.setTextAndCursorToEnd(text: String) {
    setText(text)
    setSelection(text.length)
}

internal fun EditText.requestFocusAndShowKeyboard() {
    requestFocus()
    showKeyboard()
}

internal fun EditText.setTypingListener(
    typingTimeOutInMillis: Long,
    isTyping: (Boolean) -> Unit
) {
    this.addTextChangedListener(object : TextWatcher {

        // Tracks the last reported state so that isTyping fires only on transitions.
        private var typingState = false
        private var typingTimer: CountDownTimer? = null

        fun setIsTyping(typing: Boolean) {
            if (typingState != typing) {
                isTyping(typing)
            }
            typingState = typing
        }

        override fun afterTextChanged(editable: Editable?) {
            setIsTyping(true)
            // Each edit cancels the pending timer and starts a new one, so a stop is reported only
            // after a full quiet period.
            typingTimer?.cancel()
            // With a 3000 ms timeout and edits at 0 and 1000 ms, isTyping(true) fires at 0 and
            // isTyping(false) at about 4000; onTick is ignored.
            typingTimer = object : CountDownTimer(typingTimeOutInMillis, 1500) {

                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    setIsTyping(false)
                }
            }
            typingTimer?.start()
        }

        override fun beforeTextChanged(
            charSequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            charSequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }
    })
}
