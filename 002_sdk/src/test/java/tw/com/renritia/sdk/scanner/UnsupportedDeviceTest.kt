/*
 * Checks the scanner's failure paths under Robolectric. First it calls start before initialize.
 * Then it initializes with no device profile written, which must end in both the
 * unsupported-device and the licence-refusal statuses, a NOT_SUPPORTED device status, and an
 * engine that refuses a later start. Finally it calls setup on the scanner's own CameraManager
 * with no camera registered. The fixture hooks the status callback, so statuses are recorded from
 * its creation on.
 */
package tw.com.renritia.sdk.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tw.com.renritia.sdk.scanner.SdkException.StatusCode

@RunWith(RobolectricTestRunner::class)
class UnsupportedDeviceTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun startBeforeInitializeThenADeviceWithoutProfile() {
        val scanner = ScannerFixture(tmp.newFolder(), profile = false)
        LiGScanner.start()
        assertEquals(listOf(StatusCode.NOT_INITIALIZED), scanner.statuses)

        LiGScanner.initialize(scanner.context, "product-key")
        // The two statuses may arrive in either order, so the wait only asks that both are
        // present.
        scanner.await { StatusCode.NO_SUPPORT_DEVICE in scanner.statuses && StatusCode.AUTHENTICATION_FAILED in scanner.statuses }
        // The device id is read once DeviceUtil has its preferences, though the early start built the engine.
        assertTrue(LiGScanner.UUID.isNotEmpty())
        assertEquals(NetworkManager.DeviceStatus.NOT_SUPPORTED, NetworkManager.deviceStatus)
        scanner.statuses.clear()
        // The config-file error disabled the engine, so a start is refused as uninitialised.
        LiGScanner.start()
        assertEquals(listOf(StatusCode.NOT_INITIALIZED), scanner.statuses)
        assertTrue(!LiGScanner.running)
    }

    @Test
    fun aDeviceWithoutCameraReportsNoCamera() {
        // This test builds no ScannerFixture, so no camera is added to Robolectric's camera
        // service before setup runs.
        val error = runCatching { CameraManager().setup(org.robolectric.RuntimeEnvironment.getApplication()) }.exceptionOrNull()
        assertEquals(StatusCode.NO_CAMERA, (error as SdkException).statusCode)
    }
}
