/*
 * Exercises the view extension helpers on a Robolectric activity. These cover fades, visibility,
 * margins in dp, the keyboard, IME actions, throttled clicks, HTML rendering with link handling,
 * Glide image loading and the Intents for opening a file or picking a document. Views are attached
 * through shown() and the main looper is advanced with settle(), so animations, layout and posted
 * work finish before each assertion. Glide finishes on its own threads before posting to the main
 * looper, so its checks go through waitFor, which polls and idles in turn.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ViewHelpersTest {
    /**
     * Activity is built and set up once per test instance and hosts every view under test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Moves the paused main looper one second ahead, which is enough to end the fade animations.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Gives the view a fixed pixel size inside a FrameLayout content view, then settles, so it is
     * laid out and measurable.
     */
    private fun <V : View> shown(view: V, size: Int = 48): V = view.also {
        activity.setContentView(FrameLayout(activity).apply { addView(it, FrameLayout.LayoutParams(size, size)) })
        settle()
    }

    /** Glide answers on its own threads and then on the main looper. */
    private fun waitFor(done: () -> Boolean) {
        // Polls up to 250 times with 20 ms sleeps, about five seconds, and returns as soon as
        // done() holds. It never fails by itself, so the assertion that follows reports a timeout.
        repeat(250) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The xhdpi qualifier means 2 px per dp, so the margins of 8 and 4 dp become 16 and 8 px.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun viewsFadeShowHideAndTakeTheirMarginsInDp() {
        val view = shown(View(activity))
        var ended = false
        // hideAfter leaves the view INVISIBLE rather than GONE once the fade ends, and onEnd runs
        // after that.
        view.fadeOut(hideAfter = true, onEnd = { ended = true })
        settle()
        assertEquals(View.INVISIBLE, view.visibility)
        assertTrue(ended)

        view.fadeIn()
        settle()
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1f, view.alpha)
        view.hide()
        // fadeOut returns null when the view is already gone, so no animation starts.
        assertNull("a gone view does not fade", view.fadeOut())

        view.setMargins(top = 8, bottom = 4)
        val margins = view.layoutParams as ViewGroup.MarginLayoutParams
        // The left margin was not passed, so it stays 0.
        assertEquals(listOf(0, 16, 8), listOf(margins.leftMargin, margins.topMargin, margins.bottomMargin))
    }

    @Test
    fun inputHelpersShowTheKeyboardAndRunTheirActionsOnce() {
        val field = shown(EditText(activity), 200)
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // The field must be attached and sized, as shown(…, 200) does, for the focus request and
        // the keyboard to take effect.
        field.requestFocusAndShowKeyboard()
        assertTrue(field.hasFocus())
        assertTrue(keyboard.isSoftInputVisible)
        field.hideKeyboard()
        assertFalse(keyboard.isSoftInputVisible)

        var actions = 0
        // A SEND action and then a DONE action reach the handler, but the count ends at 1, so only
        // one of them runs it.
        field.setOnImeAction { actions++ }
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        var clicks = 0
        // Two quick clicks with no time passing between them count once, because the throttle
        // drops the second.
        field.throttledClick { clicks++ }
        field.performClick()
        field.performClick()
        assertEquals(listOf(1, 1), listOf(actions, clicks))
    }

    @Test
    fun htmlShowsItsListsAndItsLinksGoToTheHandler() {
        val text = TextView(activity)
        text.text = "<p>See <a href=\"https://example.com/docs\">the docs</a> or write to help@example.com</p>" +
            "<ul><li>one</li><li>two</li></ul><ol><li>first</li><li>second</li></ol>"
        text.renderHtml()
        // Unordered items render with bullets and ordered items with numbers, one item per line.
        assertTrue(text.text.toString(), text.text.contains("• one\n• two"))
        assertTrue(text.text.toString(), text.text.contains("1. first\n2. second"))

        val tapped = mutableListOf<String>()
        text.setLinkClickHandler { tapped += it }
        val spanned = text.text as Spanned
        // No URLSpan is left, so taps cannot reach the default browser handling and go through the
        // handler instead.
        assertEquals(0, spanned.getSpans(0, spanned.length, URLSpan::class.java).size)
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java).forEach { it.onClick(text) }
        // Tapping every ClickableSpan delivers both the anchor's URL and the mailto for the plain
        // address.
        assertEquals(setOf("https://example.com/docs", "mailto:help@example.com"), tapped.toSet())
    }

    @Test
    fun glideLoadsAFileUrlAndReportsEachOutcome() {
        // The path resolves against the test's working directory, and toURI turns it into a file
        // URL that Glide can load.
        val png = File("src/main/res/drawable/logo_red.png").toURI().toString()
        val image = shown(ImageView(activity))
        image.loadImageInto(png, DrawableImageViewTarget(image))
        waitFor { image.drawable is BitmapDrawable }
        // The bitmap is 48 px wide, the size shown() gave the view, so the image was scaled to fit
        // the view.
        assertEquals("centre-cropped to the view", 48, (image.drawable as BitmapDrawable).bitmap.width)

        val outcomes = mutableListOf<String>()
        // A new listener per request, whose three callbacks log loaded, failed and created.
        fun listener() = CallbackRequestListener<Drawable>({ outcomes += "loaded" }, { outcomes += "failed" }, { outcomes += "created" })
        Glide.with(activity).load(png).listener(listener()).into(shown(ImageView(activity)))
        waitFor { outcomes.size == 2 }
        Glide.with(activity).load("$png.missing").listener(listener()).into(shown(ImageView(activity)))
        waitFor { outcomes.size == 4 }
        // "created" comes before each request's outcome, and the missing path ends in "failed".
        assertEquals(listOf("created", "loaded", "created", "failed"), outcomes)
        // The query string is dropped from the cache key, so versions of one URL share a cache
        // entry.
        assertEquals("https://example.com/a.png", StrippedQueryGlideUrl("https://example.com/a.png?v=2").cacheKey)
    }

    @Test
    fun aFileOpensThroughTheFileProviderAndThePickerAsksForOneDocument() {
        val file = File(activity.filesDir, "note.txt").apply { writeText("hello") }
        // openFile wraps a VIEW intent in a chooser, so the started activity is the chooser.
        activity.openFile(Uri.fromFile(file))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // A file in filesDir is exposed under the provider's files path, not as a file URL.
        assertEquals("content://pm.ora.mobile.beacon.fileprovider/files/note.txt", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The content URI can be read back through the resolver, which shows the provider serves
        // the file.
        assertEquals("hello", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        activity.openDocumentPicker()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker is started for a result with this request code.
        assertEquals(1009, picker.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE))
        // The default passed in is true, so false shows the extra was set to false and only one
        // document is asked for.
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
    }
}
