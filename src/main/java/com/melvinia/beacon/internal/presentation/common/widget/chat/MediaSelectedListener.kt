package com.melvinia.beacon.internal.presentation.common.widget.chat

import android.net.Uri

/** Hands on a picture or file that the keyboard inserted into the composer. */
internal class MediaSelectedListener(val onMediaSelected: (Uri) -> Unit)
