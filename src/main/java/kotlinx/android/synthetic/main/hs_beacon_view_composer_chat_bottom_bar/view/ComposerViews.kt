package kotlinx.android.synthetic.main.hs_beacon_view_composer_chat_bottom_bar.view

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.melvinia.beacon.internal.presentation.common.widget.chat.ChatComposerEditText
import com.melvinia.beacon.ui.R

// The chat composer's views by their ids, as the removed synthetic-properties plugin made them.

internal val View.chatComposeMessageInput: ChatComposerEditText get() = findViewById(R.id.chatComposeMessageInput)

/**
 * Each getter searches from its receiver, so call it on the composer's root or an ancestor; every
 * access searches again.
 */
internal val View.chatComposeProgress: ProgressBar get() = findViewById(R.id.chatComposeProgress)

internal val View.composeSend: Button get() = findViewById(R.id.composeSend)

internal val View.chatAttachmentIcon: View get() = findViewById(R.id.chatAttachmentIcon)
