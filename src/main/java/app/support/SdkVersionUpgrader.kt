package app.support

import com.melvinia.beacon.internal.core.model.SdkVersion

internal object SdkVersionUpgrader {

    /**
     * Check if new version is higher than old version.
     *
     * @param oldVersion the old [SdkVersion]
     * @param newVersion the new [SdkVersion]
     * @param onUpgrade the function to invoke when new version is higher than old version.
     */
    fun runOnUpgrade(
        oldVersion: SdkVersion,
        newVersion: SdkVersion,
        onUpgrade: () -> Unit
    ) {
        // Only a comparison result of exactly 1 counts as an upgrade. Equal versions and
        // downgrades never invoke onUpgrade.
        if (newVersion.compareTo(oldVersion) == 1) {
            onUpgrade()
        }
    }
}
