/*
 * Compares the device SDK level, or a level forced through set, against fixed Android release
 * codes, so callers can branch on exact, minimum or maximum versions.
 */
package com.melvinia.common.utils

import android.os.Build

sealed class AndroidVersion(val code: Int) {

    fun check(): Boolean = currentVersion == code
    fun orGreater(): Boolean = currentVersion >= code
    fun orLower(): Boolean = currentVersion <= code

    object Lollipop : AndroidVersion(Build.VERSION_CODES.LOLLIPOP)
    object Lollipop_MR1 : AndroidVersion(Build.VERSION_CODES.LOLLIPOP_MR1)
    object M : AndroidVersion(Build.VERSION_CODES.M)
    object N : AndroidVersion(Build.VERSION_CODES.N)
    object N_MR1 : AndroidVersion(Build.VERSION_CODES.N_MR1)
    object O : AndroidVersion(Build.VERSION_CODES.O)
    object O_MR1 : AndroidVersion(Build.VERSION_CODES.O_MR1)
    object P : AndroidVersion(Build.VERSION_CODES.P)
    object Q : AndroidVersion(Build.VERSION_CODES.Q)
    object R : AndroidVersion(Build.VERSION_CODES.R)

    companion object {
        /**
         * Starts as the running device's SDK level; set replaces it for the whole process, which
         * changes every later result of check, orGreater and orLower.
         */
        var currentVersion: Int = Build.VERSION.SDK_INT
            private set

        fun set(version: AndroidVersion) {
            currentVersion = version.code
        }
    }
}
