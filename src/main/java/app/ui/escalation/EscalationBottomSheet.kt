/*
 * Shows a bottom sheet with two choice cards, filling its texts from LocalizedStrings and tinting
 * its icons from BeaconColors, both injected through Koin. The layout is inflated in init so its
 * views exist when onCreate binds texts and tints. present wires the callbacks and then shows the
 * dialog. Each card runs its callback and then dismisses, so the dismiss callback fires after
 * either card choice as well as on a plain close.
 */
package app.ui.escalation

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.di.KoinScope
import app.ui.BeaconColors
import app.ui.LocalizedStrings
import app.ui.applyImageTint
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

/**
 * Escalation bottom sheet offering two paths forward: search articles or talk to someone.
 */
internal class EscalationBottomSheet(context: Context) :
    BottomSheetDialog(context, R.style.hs_beacon_BottomSheetDialog), KoinScope {
    init {
        // This layout supplies every view id looked up below; an id absent from it makes the !!
        // lookups throw.
        setContentView(View.inflate(context, R.layout.hs_beacon_view_article_rating_bar_negative, null))
    }

    private val strings: LocalizedStrings by inject()
    private val theme: BeaconColors by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindStrings()
        applyIconTints()
    }

    /**
     * Calling show here triggers onCreate, so texts and tints are applied only once the sheet is
     * presented.
     */
    fun present(
        onSearchClick: (View) -> Unit,
        onTalkClick: (View) -> Unit,
        onDismiss: (() -> Unit)?,
    ) {
        // A back press or outside tap cancels, which also dismisses, so it reports the same as a
        // close.
        setOnDismissListener { onDismiss?.invoke() }
        findViewById<CardView>(R.id.escalationCardSearch)!!.setOnClickListener {
            onSearchClick(it)
            dismiss()
        }
        findViewById<CardView>(R.id.escalationCardTalk)!!.setOnClickListener {
            onTalkClick(it)
            dismiss()
        }
        show()
    }

    private fun bindStrings() {
        val s = strings
        findViewById<TextView>(R.id.escalationTitle)!!.text = s.escalationWhatNext()
        findViewById<TextView>(R.id.escalationCardSearchTitle)!!.text = s.escalationSearchTitle()
        findViewById<TextView>(R.id.escalationCardSearchMessage)!!.text = s.escalationSearchText()
        findViewById<TextView>(R.id.escalationCardTalkTitle)!!.text = s.escalationTalkTitle()
        findViewById<TextView>(R.id.escalationCardTalkMessage)!!.text = s.escalationTalkText()
        findViewById<Button>(R.id.hs_beacon_feedbackText)!!.text = s.escalationThanksFeedback()
    }

    private fun applyIconTints() {
        findViewById<ImageView>(R.id.escalationSearchIcon)!!.applyImageTint(theme, tintBackground = true)
        findViewById<ImageView>(R.id.escalationTalkIcon)!!.applyImageTint(theme, tintBackground = true)
    }
}
