/*
 * Receives every engine status code and detected tag; ligtag is null for status-only reports.
 */
package tw.com.renritia.sdk.algo.interfaces

import tw.com.renritia.sdk.scanner.LigTag
import tw.com.renritia.sdk.scanner.SdkException

interface EngineResultsListener {
    fun onLigtagFound(code: SdkException.StatusCode, ligtag: LigTag?)
}
