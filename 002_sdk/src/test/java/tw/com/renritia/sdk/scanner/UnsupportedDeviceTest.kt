package tw.com.renritia.sdk.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import tw.com.renritia.sdk.algo.jni.JniUtil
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
        scanner.await { StatusCode.NO_SUPPORT_DEVICE in scanner.statuses && StatusCode.AUTHENTICATION_FAILED in scanner.statuses }
        assertEquals(NetworkManager.DeviceStatus.NOT_SUPPORTED, NetworkManager.deviceStatus)
        scanner.statuses.clear()
        // The config-file error disabled the engine, so a start is refused as uninitialised.
        LiGScanner.start()
        assertEquals(listOf(StatusCode.NOT_INITIALIZED), scanner.statuses)
        assertTrue(!LiGScanner.running)
    }

    @Test
    fun aDarkFrameGivesNoTag() {
        ScannerFixture(tmp.newFolder(), profile = false)
        JniUtil.init(100.0, 100.0, 32.0, 24.0)
        val frame = java.nio.ByteBuffer.allocateDirect(64 * 48 * 3 / 2)
        val uv = frame.duplicate().position(64 * 48).slice()
        assertEquals(null, JniUtil.decode(frame, uv, 64, 48))
    }

    @Test
    fun aDeviceWithoutCameraReportsNoCamera() {
        val error = runCatching { CameraManager().setup(org.robolectric.RuntimeEnvironment.getApplication()) }.exceptionOrNull()
        assertEquals(StatusCode.NO_CAMERA, (error as SdkException).statusCode)
    }
}
