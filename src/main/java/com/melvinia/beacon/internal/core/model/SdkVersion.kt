package com.melvinia.beacon.internal.core.model

/**
 * A dotted SDK version such as "4.0.2", compared part by part as numbers.
 */
class SdkVersion(val value: String) : Comparable<SdkVersion> {

    /**
     * A part that isn't a number counts as 0, e.g. "4.x.1" reads as 4, 0, 1.
     */
    private val parts: List<Int> = value.split(".").map { it.toIntOrNull() ?: 0 }

    /** -1, 0 or 1. */
    override fun compareTo(other: SdkVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            // Missing parts count as 0, so "4.0" equals "4.0.0". Parts compare as numbers, so
            // "4.0.10" is above "4.0.2".
            val result = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (result != 0) return result
        }
        return 0
    }

    companion object {
        /** The version of an install that never stored one. */
        val DEFAULT = SdkVersion("0.0.0")
    }
}
