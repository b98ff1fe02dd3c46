/*
 * Checks Name's rules: initials are the first letters of the first and last words, upper-cased,
 * unless nameInitials is given, and an empty full name falls back to first and last joined by a
 * space.
 */
package com.melvinia.common.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class NameTest {
    @Test
    fun initialsComeFromTheFirstAndLastWordsUnlessGiven() {
        assertEquals("MS", "mary ann smith".initials())
        // A single word after trimming gives one initial, and a null Name gives an empty string.
        assertEquals("C", " cher ".initials())
        assertEquals("XY", Name(first = "jane", nameInitials = "XY").initials)
        assertEquals("", (null as Name?).initials)
    }

    @Test
    fun anEmptyFullNameFallsBackToFirstAndLast() {
        assertEquals("Jane Doe", Name("Jane", "Doe", full = "").fullName)
        assertEquals("Doe", Name(last = "Doe").fullName)
        assertEquals("Dr Jane Doe", Name("Jane", "Doe", "Dr Jane Doe").fullName)
    }
}
