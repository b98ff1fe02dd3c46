package app.notifications

import com.google.firebase.messaging.FirebaseMessaging
import com.melvinia.beacon.BeaconDatastore

/**
 * Subscribes the device to the replies of the user's conversations: its Firebase token is kept in
 * the datastore as the registered push token.
 */
class PushSubscriptionDelegate(private val datastore: BeaconDatastore) {

    fun subscribe(conversationId: String) {
        // The token arrives asynchronously, so subscribe returns before the datastore changes. A
        // failed task or a null token leaves both fields as they were.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.let {
                datastore.pushToken = it
                datastore.pushTokenRegistered = true
            }
        }
    }
}
