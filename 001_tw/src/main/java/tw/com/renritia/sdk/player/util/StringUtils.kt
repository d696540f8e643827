/*
 * Generates random numeric session IDs from a SecureRandom-backed generator.
 */
package tw.com.renritia.sdk.player.util

import java.security.SecureRandom
import kotlin.random.asKotlinRandom

object StringUtils {
    private val random = SecureRandom().asKotlinRandom()

    fun generateRandomSessionId(): String {
        // Exclusive upper bound keeps every ID exactly ten digits.
        return random.nextLong(1000000000L,10000000000L).toString()
    }
}
