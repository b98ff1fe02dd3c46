package app.support

import com.melvinia.beacon.BeaconDatastore
import timber.log.Timber

/**
 * Runs once when the datastore starts with a newer SDK than the one that last stored data.
 */
fun interface SdkUpgradeCallback {
    /**
     * An implementation receives the datastore and may rewrite what earlier versions stored.
     */
    fun onUpgrade(datastore: BeaconDatastore)
}

/**
 * Data stored by earlier versions is still read as it is, so an upgrade is only logged.
 */
class DefaultSdkUpgradeCallback : SdkUpgradeCallback {
    override fun onUpgrade(datastore: BeaconDatastore) {
        Timber.i("Beacon SDK upgraded")
    }
}
