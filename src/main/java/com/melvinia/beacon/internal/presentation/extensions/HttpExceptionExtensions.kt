/*
 * Tests an HTTP error's status code for 404 (not found) or 409 (conflict).
 */
package com.melvinia.beacon.internal.presentation.extensions

import retrofit2.HttpException

fun HttpException.is404(): Boolean = code() == 404

fun HttpException.is409(): Boolean = code() == 409
