/*
 * Checks at runtime whether the app holds a permission, using the given context.
 */
package com.melvinia.common.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Tells whether the app holds a permission.
 */
class PermissionsManager(private val context: Context) {

    /**
     * True only for PERMISSION_GRANTED; any other result gives false.
     */
    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
