/*
 * Fetches device mappings, logging and swallowing any exception so the caller continues
 * unaffected.
 */
package tw.com.renritia.sdk.scanner

import android.util.Log

internal suspend fun readConfig() {
    try {
        NetworkManager.fetchAndConfigureDeviceMappings()
    } catch (e: Exception) {
        Log.e("Algo", "Failed to configure device mappings: ${e.message}")
    }
}
