package com.melvinia.beacon.internal.presentation.extensions

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Writes the lists that replaceHtmlListTagsWithCustomListTags renamed: a bullet before each item
 * of an unordered list, its number before each item of an ordered one, indented by nesting.
 */
class HtmlListTagHandler : Html.TagHandler {

    // One entry per open list: 0 for an unordered list, otherwise the next item's number.
    private val lists = mutableListOf<Int>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag) {
            // An unmatched closing tag finds the stack empty, and removeLastOrNull leaves it so.
            UL, OL -> if (opening) lists.add(if (tag == OL) 1 else 0) else lists.removeLastOrNull()
            LI -> {
                // Breaks the line on opening and closing, so each item, and the text after a list,
                // starts on its own line.
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                if (opening) {
                    // An item outside any list gets a bullet and no indent.
                    val number = lists.lastOrNull() ?: 0
                    // Adds two spaces for each level past the first. For example, a bulleted item
                    // inside a numbered list becomes "  • ".
                    output.append("  ".repeat((lists.size - 1).coerceAtLeast(0)))
                    output.append(if (number == 0) "• " else "$number. ")
                    // Numbers advance per item: 1., 2., 3.
                    if (number > 0) lists[lists.size - 1] = number + 1
                }
            }
        }
    }

    companion object {
        /**
         * Html does not know these tag names, so it hands them to handleTag. The \b in each
         * pattern renames "<UL>" and "</li>" but leaves "<link>" alone.
         */
        private const val UL = "hs_ul"
        private const val OL = "hs_ol"
        private const val LI = "hs_li"

        /**
         * Renames ul, ol and li, so that Html hands them to this handler instead of its own.
         */
        fun replaceHtmlListTagsWithCustomListTags(html: String): String = html
            .replace(Regex("<(/?)ul\\b", RegexOption.IGNORE_CASE), "<$1$UL")
            .replace(Regex("<(/?)ol\\b", RegexOption.IGNORE_CASE), "<$1$OL")
            .replace(Regex("<(/?)li\\b", RegexOption.IGNORE_CASE), "<$1$LI")
    }
}
