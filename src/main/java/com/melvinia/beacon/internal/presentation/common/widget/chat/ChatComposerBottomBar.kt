/*
 * A chat composer bar that inflates its own layout and then, once show() is called, sets up the
 * message field as either a one-line email address field or a multi-line message field. It also
 * wires up an attachment button and a send button, and exposes the typed text through
 * messageInput. The send button, the Enter key and the IME action all send through
 * sendClickIfThereIsAMessage, so sendClick is never called while the field is blank. The bar is
 * not usable until show() has run, because every listener and the send button's disabled starting
 * state are set there.
 */
package com.melvinia.beacon.internal.presentation.common.widget.chat

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout
import app.di.KoinScope
import app.ui.BeaconColors
import app.ui.LocalizedStrings
import app.ui.addTextWatcher
import app.ui.applyButtonColors
import app.ui.applyProgressTint
import app.ui.hide
import app.ui.setOnImeAction
import app.ui.setTypingListener
import app.ui.setVisible
import app.ui.show
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_composer_chat_bottom_bar.view.*
import org.koin.core.component.inject

internal class ChatComposerBottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(
    context,
    attrs,
    defStyle,
    defStyleRes
),
    KoinScope {

    companion object {
        /**
         * Delay in milliseconds passed to setTypingListener together with the isTyping callback;
         * it is used only when no email is required.
         */
        const val MILLIS_TO_RENDER_FINISH_TYPING = 2000L
    }

    private val stringResolver: LocalizedStrings by inject()
    private val colors: BeaconColors by inject()

    init {
        // In the layout editor nothing is inflated, so the child views the methods below rely on
        // exist only when the app is running.
        if (!isInEditMode) {
            inflate(
                context,
                R.layout.hs_beacon_view_composer_chat_bottom_bar,
                this
            )
        }
    }

    /**
     * Plain string copy of the field's current text; it is empty when nothing has been typed.
     */
    val messageInput: String
        get() = chatComposeMessageInput.text.toString()

    fun show(
        allowAttachments: Boolean,
        attachmentClick: () -> Unit,
        emailRequired: Boolean,
        isTyping: (Boolean) -> Unit,
        sendClick: () -> Unit,
        mediaSelected: (Uri) -> Unit
    ) {
        renderInputText(emailRequired, sendClick)
        renderAttachmentButton(
            allowAttachments,
            attachmentClick
        )
        renderSendButton(
            sendClick,
            isTyping,
            emailRequired
        )

        chatComposeProgress.applyProgressTint(colors)
        composeSend.applyButtonColors(colors)
        // The button starts disabled. In message mode the text watcher re-enables it as soon as
        // non-blank text appears. In email mode no watcher is added, so the button stays disabled
        // and only Enter or the IME action can reach sendClick.
        composeSend.isEnabled = false

        if (allowAttachments) {
            // A media listener is attached only when attachments are allowed, so media cannot be
            // selected otherwise.
            chatComposeMessageInput.mediaListener = MediaSelectedListener(mediaSelected)
        }
        show()
    }

    fun showLoading(isLoading: Boolean) {
        chatComposeProgress.setVisible(isLoading)
    }

    fun clearInput() {
        chatComposeMessageInput.text?.clear()
        // Clearing both the text and the error returns the field to its state before any input or
        // showError call.
        chatComposeMessageInput.error = null
    }

    fun showError(errorMessage: String) {
        chatComposeMessageInput.error = errorMessage.toSpannableStringBuilder()
    }

    private fun renderSendButton(
        sendClick: () -> Unit,
        isTyping: (Boolean) -> Unit,
        emailRequired: Boolean
    ) {
        // Text watching and typing callbacks apply only to message mode; in email mode isTyping is
        // never called.
        if (!emailRequired) {
            chatComposeMessageInput.addTextWatcher { afterSendTextChanged(it) }
            chatComposeMessageInput.setTypingListener(
                MILLIS_TO_RENDER_FINISH_TYPING,
                isTyping
            )
        }

        composeSend.setOnClickListener {
            sendClickIfThereIsAMessage(
                sendClick
            )
        }
    }

    private fun afterSendTextChanged(editable: Editable) {
        // For example, "   " is blank and disables the button, while " hi" enables it.
        composeSend.isEnabled = !editable.isBlank()
    }

    private fun renderAttachmentButton(
        allowAttachments: Boolean,
        attachmentClick: () -> Unit
    ) {
        // The description is set even when the icon is hidden, so it is always filled in.
        chatAttachmentIcon.contentDescription = stringResolver.attachFileLabel()

        if (allowAttachments) {
            chatAttachmentIcon.run {
                show()
                setOnClickListener { attachmentClick() }
            }
        } else {
            chatAttachmentIcon.hide()
        }
    }

    private fun renderInputText(
        emailRequired: Boolean,
        sendClick: () -> Unit
    ) {
        when (emailRequired) {
            true -> {
                chatComposeMessageInput.run {
                    hint = stringResolver.chatEmailHint()
                    // Email mode uses a single line with the email keyboard variant, so Enter
                    // cannot start a second line.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    maxLines = 1
                }
            }
            else -> {
                chatComposeMessageInput.run {
                    hint = stringResolver.messageLabel()
                    inputType =
                        InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    maxLines = 5
                }
            }
        }

        // Releasing the Enter key sends the message instead of inserting a new line
        chatComposeMessageInput.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                sendClickIfThereIsAMessage(
                    sendClick
                )
                // Returning true consumes the key-up event. The Enter key-down is consumed too, so no
                // new line is inserted; other events return false and keep their default handling.
                true
            } else {
                keyCode == KeyEvent.KEYCODE_ENTER
            }
        }

        // The IME action goes through the same blank check as the button and the Enter key.
        chatComposeMessageInput.setOnImeAction { sendClickIfThereIsAMessage(sendClick) }
    }

    private fun sendClickIfThereIsAMessage(sendClick: () -> Unit) {
        // Null text or text such as "  " blocks sending; "ok" calls sendClick once per trigger.
        if (!chatComposeMessageInput.text.isNullOrBlank()) {
            sendClick()
        }
    }
}
