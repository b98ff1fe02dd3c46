/*
 * Fetches a beacon config from the repository for the requested source, checks it with isValid,
 * and returns the outcome as a ConfigResult instead of throwing.
 */
package app.config

import app.conversation.ConfigSource
import app.conversation.ConversationRepository
import com.melvinia.beacon.internal.core.model.BeaconConfigApi

internal class BeaconConfigLoader(private val beaconRepository: ConversationRepository) {
    sealed class ConfigResult {
        data class Success(val beaconConfig: BeaconConfigApi) : ConfigResult()
        data class Error(val exception: Exception) : ConfigResult()
    }

    suspend fun loadConfig(source: ConfigSource = ConfigSource.DEFAULT): ConfigResult {
        return try {
            var beaconConfig = beaconRepository.getConfig(source)
            if (!beaconConfig.isValid()) {
                // Only a CACHE request gets a second try; for any other source an invalid config
                // becomes an error straight away.
                if (source != ConfigSource.CACHE) {
                    throw ConfigInvalidException()
                } else {
                    // An invalid cached config falls back to a remote fetch, which must be valid
                    beaconConfig = beaconRepository.getConfig(ConfigSource.REMOTE_ONLY)
                    if (!beaconConfig.isValid()) throw ConfigInvalidException()
                }
            }
            ConfigResult.Success(beaconConfig)
        } catch (exception: Exception) {
            // Failures from either fetch or either validity check all end here as Error.
            ConfigResult.Error(exception)
        }
    }
}
