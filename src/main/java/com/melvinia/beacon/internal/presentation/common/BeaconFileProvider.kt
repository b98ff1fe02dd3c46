package com.melvinia.beacon.internal.presentation.common

import androidx.core.content.FileProvider

/**
 * Shares the library's files with other apps; the manifest declares it under the package name
 * followed by Authority.suffix().
 */
class BeaconFileProvider : FileProvider() {
    object Authority {
        /**
         * Must match the manifest. For example, the package com.example.app gives
         * com.example.app.beacon.fileprovider.
         */
        fun suffix(): String = ".beacon.fileprovider"
    }
}
