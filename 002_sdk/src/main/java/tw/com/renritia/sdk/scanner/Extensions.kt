/*
 * Pads a byte array with trailing zero bytes up to the target length; arrays already that long are
 * returned unchanged.
 */
package tw.com.renritia.sdk.scanner

fun ByteArray.padEnd(targetLength: Int): ByteArray {
    if (size >= targetLength) return this
    return copyOf(targetLength)
}
