package app.chat.sync

import app.utils.isValidEmail
import com.melvinia.beacon.BeaconDatastore

/** Keeps the email the user gave in the chat, if it is one. */
internal class ChatValidateEmailUseCase(private val datastore: BeaconDatastore) {
    suspend operator fun invoke(email: String): Result =
        if (email.isValidEmail()) Result.Valid.also { datastore.email = email } else Result.Invalid

    enum class Result { Valid, Invalid }
}
