/*
 * Pulls a numeric application id and a quoted token starting with "eyJ" from raw text, returning
 * null when no match.
 */
package tw.com.renritia.sdk.scanner.model

data class AuthenticatorResult(
    val sdkApplicationId: Int,
    val accessToken: String
) {

    companion object {
        fun from(content: String): AuthenticatorResult? {
            // Filter by ":12345" "eyJ~~~"
            val result = Regex(":(\\d+).+\"(eyJ.+)\"").find(content) ?: return null
            // Expects the whole match plus two captured groups.
            if (result.groupValues.size != 3) return null
            return AuthenticatorResult(
                result.groupValues[1].toInt(),
                result.groupValues[2]
            )
        }
    }
}
