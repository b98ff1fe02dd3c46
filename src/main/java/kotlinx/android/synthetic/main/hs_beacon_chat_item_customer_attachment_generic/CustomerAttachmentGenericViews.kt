package kotlinx.android.synthetic.main.hs_beacon_chat_item_customer_attachment_generic

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.ui.R

// The customer's file row's views by their ids, as the removed synthetic-properties plugin made them.

internal val View.attachmentName: TextView get() = findViewById(R.id.attachmentName)

/**
 * Each access searches the view again; nothing is cached.
 */
internal val View.chatItemRootContainer: ViewGroup get() = findViewById(R.id.chatItemRootContainer)

internal val View.chatItemStatusText: TextView get() = findViewById(R.id.chatItemStatusText)

internal val View.chatItemBubble: View get() = findViewById(R.id.chatItemBubble)
