/*
 * The outcome of AlgoLib.processFrame; the tag itself is read from AlgoLib.detection.
 */
package tw.com.renritia.sdk.algolib

sealed class AlgoProcessResult {
    object Success : AlgoProcessResult()
}
