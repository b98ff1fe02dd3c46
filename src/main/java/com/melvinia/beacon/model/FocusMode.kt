package com.melvinia.beacon.model

/** Which part the home screen opens on when it shows both. */
enum class FocusMode { NEUTRAL, ASK_FIRST }
