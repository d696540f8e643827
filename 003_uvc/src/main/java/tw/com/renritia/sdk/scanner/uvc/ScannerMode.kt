/*
 * Names the two scanner modes, UVC and OCULUS.
 */
package tw.com.renritia.sdk.scanner.uvc

enum class ScannerMode {
    UVC,
    OCULUS,
}
