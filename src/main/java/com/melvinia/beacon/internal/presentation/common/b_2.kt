package com.melvinia.beacon.internal.presentation.common

import androidx.appcompat.app.AppCompatActivity

/** The base of the library's screens. */
abstract class b_2 : AppCompatActivity()
