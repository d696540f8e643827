/*
 * Carries an error message, code and network-error flag, all nullable.
 */
package tw.com.renritia.sdk.player.model

data class ErrorModel(var errorMsg: String? = null, var errorCode: Int? = null, var isNetworkError: Boolean? = null)
