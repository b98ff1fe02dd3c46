/*
 * Reports whether the stored user is a known customer, calling the API only when the user has an
 * email and the datastore flag still asks for identification, then saving the answer in that flag.
 */
package app.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.model.BeaconUser
import mock.ApiClient
import timber.log.Timber

class CustomerIdentifier(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient
) {

    sealed class Outcome {
        object AlreadyIdentified : Outcome()
        object NotIdentified : Outcome()
        object IdentifyFailed : Outcome()
    }

    suspend fun identifyCustomer(): Outcome {
        if (!datastore.userHasEmail()) return CustomerIdentifier.Outcome.NotIdentified
        if (!datastore.shouldIdentifyCustomer) return CustomerIdentifier.Outcome.AlreadyIdentified

        val user: BeaconUser = datastore.beaconUser
        return try {
            val customerStatus: CustomerStatus = apiClient.updateCustomerStatus(user)
            val identified = customerStatus.customerExists()

            // Once the customer exists, later calls return AlreadyIdentified without a request;
            // otherwise the next call asks again.
            datastore.shouldIdentifyCustomer = !identified

            if (identified) CustomerIdentifier.Outcome.AlreadyIdentified
            else CustomerIdentifier.Outcome.NotIdentified
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught, and the flag stays unchanged.
            Timber.d(e, "Error updating Identify Customer")
            CustomerIdentifier.Outcome.IdentifyFailed
        }
    }
}
