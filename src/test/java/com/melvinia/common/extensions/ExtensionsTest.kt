/*
 * Exercises extension helpers on strings, Intents, Bundles, activities and fragments under
 * Robolectric. It covers email validation, typed readers of extras and fragment arguments with
 * defaults, and the messages requireExtra throws when a value is missing. It also checks the add
 * and replace fragment helpers, counting how often each factory lambda runs to show that a second
 * call with the same tag builds no new fragment.
 */
package com.melvinia.common.extensions

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    @Test
    fun emailsNeedANameAnAtAndADottedDomain() {
        assertTrue("ann.lee+help@mail.example.com".isValidEmail())
        // Each rejected string lacks one part (the name, the domain, the @ with a name before it,
        // a dot in the domain) or holds a space; the assertion message is the string itself.
        listOf("ann", "ann@", "@example.com", "ann@example", "ann lee@example.com").forEach {
            assertFalse(it, it.isValidEmail())
        }
    }

    @Test
    fun extrasReadersGiveAValueOfTheAskedTypeOrTheDefault() {
        val intent = Intent().putExtra("id", 7).putExtra("name", "Ann")
        // get() without setup is enough here, because only the intent's extras are read.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java, intent).get()
        val fragment = Fragment().apply { arguments = intent.extras }

        assertEquals(7, intent.getExtra<Int>("id"))
        // The Int stored under "id", asked for as a String, yields the default rather than a cast
        // failure.
        assertEquals("a value of another type gives the default", "none", intent.getExtra<String>("id", "none"))
        assertEquals("Ann", activity.extraNotNull<String>("name").value)
        assertEquals(7, intent.extras!!.requireExtra<Int>("id"))
        assertEquals("Ann", fragment.argument<String>("name").value)
        // A fragment with no arguments at all also yields the default.
        assertEquals("guest", Fragment().requireArgument("name", "guest"))
    }

    @Test
    fun aMissingRequiredExtraThrowsWithItsKeyOrTheCallersMessage() {
        val withExtras = Intent().putExtra("id", 7)
        // The key is named when the Intent has extras but none under that key.
        assertEquals("Required Bundle extra with key: \"name\" is null!",
            assertThrows(IllegalArgumentException::class.java) { withExtras.requireExtra<String>("name") }.message)
        // An Intent with no extras at all gives the message without a key.
        assertEquals("Required Bundle extra is null!",
            assertThrows(IllegalArgumentException::class.java) { Intent().requireExtra<String>("name") }.message)
        // A message lambda replaces the built-in text.
        assertEquals("no name",
            assertThrows(IllegalArgumentException::class.java) { Bundle().requireExtra<String>("name") { "no name" } }.message)
    }

    @Test
    fun fragmentHelpersReuseTheFragmentFoundByTag() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = Fragment()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        val made = mutableMapOf<String, Int>()
        // Each returned factory bumps made[tag] when invoked, so the map counts fragment
        // constructions per tag.
        fun make(tag: String) = { made[tag] = (made[tag] ?: 0) + 1; Fragment() }
        // The activity's root content container is the target for all four helpers.
        val id = android.R.id.content

        listOf<(String) -> Unit>(
            { activity.addFragment(id, it, newInstance = make(it)) },
            { activity.replaceFragment(id, it, newInstance = make(it)) },
            { host.addFragment(id, it, newInstance = make(it)) },
            { host.replaceFragment(id, it, newInstance = make(it)) }
        ).forEachIndexed { index, helper ->
            repeat(2) {
                // Each helper runs twice with the same tag; executing pending transactions after
                // each call attaches the first fragment so the second call can find it by tag.
                helper("tag$index")
                activity.supportFragmentManager.executePendingTransactions()
            }
        }
        // One construction per tag: every second call reused the fragment already there.
        assertEquals(mapOf("tag0" to 1, "tag1" to 1, "tag2" to 1, "tag3" to 1), made)
    }
}
