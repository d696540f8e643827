package tw.com.renritia.sdk.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tw.com.renritia.sdk.scanner.SdkException.StatusCode

@RunWith(RobolectricTestRunner::class)
class LiGScannerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun initializeStartScanAndStopOnASupportedDevice() {
        val scanner = ScannerFixture(tmp.newFolder(), profile = true)
        scanner.frame(tmp.newFile(), id = 42, left = 40, top = 30, size = 4)

        LiGScanner.initialize(scanner.context, "product-key")
        scanner.await { StatusCode.DEVICE_IS_SUPPORTED in scanner.statuses && StatusCode.AUTHENTICATION_FAILED in scanner.statuses }
        // The licence is refused: no token, and three requests reached the licence server.
        assertNull(LiGScanner.accessToken)
        assertEquals(3, stubs.server.LocalServer.requests("/api/v1/sdk_applications").size)
        assertTrue(LiGScanner.initialized)
        val prefs = scanner.context.getSharedPreferences("LiGScanner", 0)
        assertEquals(prefs.getString("lig_device_id", null), LiGScanner.UUID)

        LiGScanner.start()
        scanner.await { scanner.tags.isNotEmpty() }
        assertTrue(LiGScanner.running)
        val tag = scanner.tags.first()
        assertEquals(42L, tag.deviceId)
        // The spot's place in the frame (its centre 42 of 64 px across, 32 of 48 down); 4 px wide at fx 100 is 1250 mm away.
        assertEquals(42f / 64, tag.coordinateX, 1e-6f)
        assertEquals(32f / 48, tag.coordinateY, 1e-6f)
        assertEquals(1250f, tag.translation.z, 1e-3f)
        assertEquals((41.5f - 32) * 1250 / 100, tag.translation.x, 1e-3f)
        // The downloaded profile is cached under its dashed name.
        assertTrue(scanner.context.filesDir.listFiles()!!.any { it.name.endsWith("-conf-e") })

        LiGScanner.stop()
        assertFalse(LiGScanner.running)
        // A stopped scanner starts again and reads tags.
        scanner.tags.clear()
        LiGScanner.start()
        scanner.await { scanner.tags.isNotEmpty() }
        // A released engine is stopped: init and start open the camera again.
        val engine = tw.com.renritia.sdk.algo.camera.LightLibEngine.instance
        engine.release()
        assertFalse(LiGScanner.running)
        engine.init(scanner.context)
        scanner.tags.clear()
        LiGScanner.start()
        scanner.await { scanner.tags.isNotEmpty() }

        // destroy ends the scan; a later initialize starts over.
        LiGScanner.destroy()
        assertFalse(LiGScanner.running)
        assertFalse(LiGScanner.initialized)
        scanner.statuses.clear()
        LiGScanner.initialize(scanner.context, "product-key")
        scanner.await { StatusCode.DEVICE_IS_SUPPORTED in scanner.statuses }
        assertTrue(LiGScanner.initialized)

        // A start waiting for the config is dropped by the engine's stop: the config's arrival opens no camera.
        NetworkManager.configFileLoaded = false
        LiGScanner.start()
        engine.stop()
        NetworkManager.loadLibConfig()
        scanner.await { NetworkManager.configFileLoaded }
        Thread.sleep(200)
        assertFalse(LiGScanner.running)
    }
}
