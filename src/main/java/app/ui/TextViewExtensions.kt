/*
 * Prepares TextViews and TextInputLayouts for display. renderHtml parses the view's HTML text into
 * spans, loading images and handling list tags, then adds autolinks while keeping the original
 * anchors. setLinkClickHandler then swaps every URLSpan for a clickable span that passes the URL
 * to a callback. The input-field functions style a TextInputLayout's box, hint and end icon in
 * either a themed normal state or an error state, both built from the same focused/unfocused
 * colour state list.
 */
package app.ui

import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.widget.GlideImageGetter
import com.melvinia.beacon.internal.presentation.extensions.HtmlListTagHandler
import com.melvinia.beacon.ui.R

fun TextView.renderHtml() {
  // Null or empty text is left as it is.
  text?.let {
    if (it.isNotEmpty()) {
      val imageGetter = GlideImageGetter(this)
      val modifiedText =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(it.toString())
        } else {
          it.toString()
        }
      val html = SpannableString(HtmlCompat.fromHtml(
        modifiedText,
        HtmlCompat.FROM_HTML_MODE_LEGACY,
        imageGetter,
        HtmlListTagHandler()
      ))
      // Plain addresses in the parsed text become links too. Linkify drops the anchors' spans, so
      // each anchor is set again over its range, in place of any link found inside it.
      val anchors = html.getSpans(0, html.length, URLSpan::class.java).map { Triple(it, html.getSpanStart(it), html.getSpanEnd(it)) }
      LinkifyCompat.addLinks(html, Linkify.ALL)
      anchors.forEach { (anchor, start, end) ->
        html.getSpans(start, end, URLSpan::class.java).forEach(html::removeSpan)
        html.setSpan(anchor, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      text = html
    }
  }
}

fun TextView.setLinkClickHandler(handler: ((String) -> Unit)?) {
  // Works on whatever URLSpans the current text holds, so it must run after they exist, for
  // example after renderHtml. Plain text gets no handlers.
  val strBuilder: SpannableStringBuilder = SpannableStringBuilder.valueOf(text)
  val urls = strBuilder.getSpans(0, strBuilder.length, URLSpan::class.java)
  urls.forEach {
    val clickable = object : ClickableSpan() {
      override fun onClick(widget: View) {
        // With a null handler, links do nothing when tapped.
        handler?.invoke(it.url)
      }
    }

    val start = strBuilder.getSpanStart(it)
    val end = strBuilder.getSpanEnd(it)
    strBuilder.setSpan(clickable, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    // Removing the URLSpan stops its default click behaviour of opening the URL, so only the
    // callback runs.
    strBuilder.removeSpan(it)
  }
  text = strBuilder
  // ClickableSpans only receive taps under LinkMovementMethod.
  movementMethod = LinkMovementMethod.getInstance()
}

fun TextInputLayout.updateInputFieldState(textValue: Editable, colors: BeaconColors) {
  // This only switches to the normal style once text has been entered; an empty value keeps the
  // current state, error included.
  if (textValue.isNotEmpty()) {
    setInputFieldState(false, colors)
  }
}

fun TextInputLayout.setInputFieldColors(colors: BeaconColors, icon: Int? = null) {
  if (icon == null) {
    endIconMode = TextInputLayout.END_ICON_NONE
  } else {
    endIconMode = TextInputLayout.END_ICON_CUSTOM
    endIconDrawable = context.getDrawable(icon)
  }
  // The box background is transparent in the normal state and coloured only in the error state.
  boxBackgroundColor = ContextCompat.getColor(context, R.color.hs_beacon_transparent)
  setBoxStrokeColorStateList(focusColorStateList(
    colors.getColor(),
    ContextCompat.getColor(context, R.color.hs_beacon_input_field_activation_not_focused)
  ))
  val defaultFillColor = ColorStateList.valueOf(
    ContextCompat.getColor(context, R.color.hs_beacon_default_hint_text)
  )
  setHintTextColor(defaultFillColor)
  setEndIconTintList(defaultFillColor)
}

/**
 * A ColorStateList uses the first state set that matches, so the empty set comes last as the
 * unfocused fallback.
 */
private fun focusColorStateList(focused: Int, notFocused: Int) = ColorStateList(
  arrayOf(
    intArrayOf(android.R.attr.state_focused),
    intArrayOf()
  ),
  intArrayOf(focused, notFocused)
)

fun TextInputLayout.setInputFieldState(hasError: Boolean, colors: BeaconColors, icon: Int? = null) {
  if (hasError) {
    endIconMode = TextInputLayout.END_ICON_CUSTOM
    endIconDrawable = context.getDrawable(R.drawable.hs_beacon_ic_text_input_error)
    boxBackgroundColor = ContextCompat.getColor(context, R.color.hs_beacon_input_field_error_bg)
    val focusedColor = ContextCompat.getColor(context, R.color.hs_beacon_input_field_error_activation)
    boxStrokeColor = focusedColor
    val colorStateList =
      focusColorStateList(
        focusedColor,
        ContextCompat.getColor(context, R.color.hs_beacon_input_field_error_activation_not_focused)
      )
    setBoxStrokeColorStateList(colorStateList)
    setHintTextColor(colorStateList)
    // The error icon keeps the focused error colour in every state.
    setEndIconTintList(ColorStateList.valueOf(focusedColor))
  } else {
    setInputFieldColors(colors, icon)
  }
}
