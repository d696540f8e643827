/*
 * Frame layouts the algorithm session reads.
 */
package tw.com.renritia.sdk.algolib

object AlgoFrame {
    enum class YuvFormat {
        NV21,
    }
}
