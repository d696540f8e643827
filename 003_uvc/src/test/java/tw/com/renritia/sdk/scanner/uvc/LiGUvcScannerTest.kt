/*
 * Tests LiGUvcScanner under Robolectric against LocalServer serving the temporary folder, which
 * setUp fills with two model camera profiles that differ only in size (640x480 and 800x600). USB
 * devices are registered through the shadow UsbManager, and attach or detach broadcasts are
 * delivered by idling the main looper. The first test follows the licence path. The others skip it
 * by opening an AlgoLib session directly and writing it, with its token, into the scanner's
 * private static fields by reflection. tearDown destroys the scanner and clears the frame property
 * after each test.
 */
package tw.com.renritia.sdk.scanner.uvc

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalServer
import tw.com.renritia.sdk.algolib.AlgoLib
import tw.com.renritia.sdk.scanner.LigTag
import tw.com.renritia.sdk.scanner.SdkException.StatusCode

@RunWith(RobolectricTestRunner::class)
class LiGUvcScannerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val usb get() = shadowOf(context.getSystemService(UsbManager::class.java))
    private val statuses = CopyOnWriteArrayList<StatusCode>()
    /**
     * A getter, so each read counts the licence requests the server has logged so far.
     */
    private val licenceRequests get() = LocalServer.requests("/api/v1/sdk_applications").size

    @Before
    fun setUp() {
        File(tmp.root, "sdk-file/model").mkdirs()
        // The shared prefix stops after "Sizeparameter":, so each file appends its own size object
        // and the closing brace.
        val profile = """{"Innerparameter":{"fx":500,"fy":500,"cx":320,"cy":240},"Exposureparameter":{"default":100},"Sizeparameter":"""
        File(tmp.root, "sdk-file/model/UVC.json").writeText("""$profile{"width":640,"height":480}}""")
        File(tmp.root, "sdk-file/model/ODD.json").writeText("""$profile{"width":800,"height":600}}""")
        LocalServer.start(tmp.root)
        LiGUvcScanner.onStatusReported = { statuses.add(it) }
    }

    @After
    fun tearDown() {
        LiGUvcScanner.destroy()
        System.clearProperty("stubs.uvccamera.frame")
    }

    /**
     * The second argument of addOrUpdateUsbDevice grants permission, so the device is usable as
     * soon as it is registered; the class defaults to video.
     */
    private fun device(name: String, deviceClass: Int = UsbConstants.USB_CLASS_VIDEO) = UsbDevice.Builder(
        name, 1, 2, deviceClass, 0, 0, null, null, "1.0", arrayOf(), null, false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" }).also { usb.addOrUpdateUsbDevice(it, true) }

    private fun broadcast(action: String, device: UsbDevice) {
        context.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
        // Idling runs the broadcast receivers before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Unlike ScannerFixture.await, this never moves the Robolectric clock; it only sleeps 20 ms
     * and rechecks until 15 s of wall time have passed.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Behind the licence check: the test opens the session with its own token and puts it in place. */
    private fun putOpenedSession(model: String) {
        // runBlocking because openSession suspends; the model id picks which profile's size the
        // session carries.
        val lib = runBlocking { AlgoLib.openSession("test-token", model) }
        // set(null, ...) writes static fields, so the names must match the scanner's own fields
        // exactly; currentModelId is "UVC" even when the session came from "ODD".
        mapOf("algoLib" to lib, "currentModelId" to "UVC", "sdkApplicationId" to 7, "accessToken" to "test-token")
            .forEach { (name, value) -> LiGUvcScanner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
    }

    @Test
    fun cameraIsAskedOnceOtherDevicesNeverAndARefusedSessionRetriesOnReconnect() {
        // The camera is registered before initialize, so initialize finds it already plugged in.
        val camera = device("/dev/bus/usb/001/002")
        LiGUvcScanner.initialize(context, "product-key")
        await("the refusal") { StatusCode.AUTHENTICATION_FAILED in statuses }
        assertEquals(1, licenceRequests)
        // A non-video device gets no permission request, an already asked camera none again: no session opens.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID))
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera)
        // Nothing is expected here, so a fixed sleep gives any wrongly started request time to
        // reach the server before the count is checked.
        Thread.sleep(500)
        assertEquals(1, licenceRequests)
        assertFalse(LiGUvcScanner.isInitialized())
        // The refusal left the scanner ready to retry: reconnecting opens the session again.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera)
        // Counting two refusals keeps the earlier one from ending the wait.
        await("the second refusal") { statuses.count { it == StatusCode.AUTHENTICATION_FAILED } == 2 }
        assertEquals(2, licenceRequests)
        // Another session error is reported as itself: with the licence server down, a timeout.
        (System.getProperties()["stubs.server"] as MutableMap<*, *>).remove("server").let { (it as HttpServer).stop(0) }
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera)
        await("the timeout") { StatusCode.AUTHENTICATION_TIMEOUT in statuses }
        // destroy forgets the requests: after a new initialize the plugged camera is asked, and connects, again.
        LiGUvcScanner.destroy()
        statuses.clear()
        // Registered again before the new initialize, so its statuses land in the cleared list.
        LiGUvcScanner.onStatusReported = { statuses.add(it) }
        LiGUvcScanner.initialize(context, "product-key")
        // The server is still stopped, so this timeout shows that the new initialize asked the
        // plugged camera and tried a session again.
        await("a session after the new initialize") { StatusCode.AUTHENTICATION_TIMEOUT in statuses }
    }

    @Test
    fun openedSessionStreamsTagsReportsThemAndStopsOnStopAndDetach() {
        // A 640x480 NV21 frame: dark, with an 11x11 lit spot centred at (320, 240); chroma 42 is the tag's id.
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) 16 else 42 }
        // A byte of -1 is luma 255; rows 235..245 and columns 315..325 make an 11x11 square whose
        // centre pixel is (320, 240).
        for (row in 235..245) for (col in 315..325) frame[row * 640 + col] = -1
        System.setProperty("stubs.uvccamera.frame", tmp.newFile().apply { writeBytes(frame) }.path)
        // With a session already in place, initialize goes straight to streaming and sends no
        // licence request.
        putOpenedSession("UVC")
        val tags = CopyOnWriteArrayList<LigTag>()
        LiGUvcScanner.onLigtagFound = { tags.add(it) }
        // Started before initialize, so the first tag the flow emits is caught.
        val flowTag = CoroutineScope(Dispatchers.IO).async { LiGUvcScanner.ligTagFlow.first() }
        val camera = device("/dev/bus/usb/002/002")
        LiGUvcScanner.initialize(context, "product-key")

        await("the scan record and start log") {
            LocalServer.requests("/api/v1/decode").isNotEmpty() && LocalServer.requests("/api/v1/sdk_scan_logs").isNotEmpty()
        }
        val found = tags.size
        // At least three more tags after both server records show that streaming continues past
        // the first tag.
        await("more tags") { tags.size > found + 2 }
        assertTrue(LiGUvcScanner.isScanning())
        val tag = runBlocking { withTimeout(5_000) { flowTag.await() } }
        assertEquals(42L, tag.deviceId)
        assertTrue(tag.isReady)
        assertEquals("test-token", tag.accessToken)
        // The marker is the middle of the spot's centre pixel (320, 240), counted from the frame's corner.
        assertEquals(320.5f / 480, tag.coordinateX, 1e-5f)
        assertEquals(240.5f * 2 / 640, tag.coordinateY, 1e-5f)
        // The UVC profile's fx of 500, times 50 over the spot's 11-pixel width, is about 2272.7.
        assertEquals(500f * 50 / 11, tag.translation.z, 0.1f)
        // One scan record per streaming session, sent with the session's token and the tag's codes (42's bits).
        val record = LocalServer.requests("/api/v1/decode").single()
        assertEquals("bearer test-token", record["authorization"])
        // 42 is 00101010 in binary, highest bit first; the session's codeIndex is -1.
        assertTrue(record["body"]!!.contains("0,0,1,0,1,0,1,0],\"index\":-1"))

        LiGUvcScanner.stop()
        // stop ends streaming but keeps the session, so isInitialized stays true.
        assertFalse(LiGUvcScanner.isScanning())
        assertTrue(LiGUvcScanner.isInitialized())
        await("the stop log") { LocalServer.requests("/api/v1/sdk_scan_logs").size == 2 }
        // The start and stop logs may arrive in either order, so the ops are sorted before
        // comparing.
        assertEquals(listOf("\"op\":0", "\"op\":1"), LocalServer.requests("/api/v1/sdk_scan_logs")
            .map { Regex("\"op\":\\d").find(it["body"]!!)!!.value }.sorted())

        // A detach ends in IDLE; the kept session lets a reattached camera stream again, until it is detached.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera)
        assertFalse(LiGUvcScanner.isInitialized())
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera)
        // With the session kept, the attach alone restarts streaming during the broadcast, with no
        // wait.
        assertTrue(LiGUvcScanner.isScanning())
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera)
        assertFalse(LiGUvcScanner.isScanning())
        assertFalse(LiGUvcScanner.isInitialized())
        // With the licence skipped, only start and stop statuses are heard: one pair for each
        // attach.
        assertEquals(listOf(StatusCode.SCANNER_STARTED, StatusCode.SCANNER_STOPPED, StatusCode.SCANNER_STARTED, StatusCode.SCANNER_STOPPED), statuses)
    }

    @Test
    fun sizeTheCameraLacksReportsNoCamera() {
        // The ODD profile asks for 800x600, which this test expects the camera not to offer.
        putOpenedSession("ODD")
        device("/dev/bus/usb/003/002")
        LiGUvcScanner.initialize(context, "product-key")
        // Checked without waiting: NO_CAMERA is expected to be reported before initialize returns.
        assertEquals(listOf(StatusCode.NO_CAMERA), statuses)
        assertFalse(LiGUvcScanner.isScanning())
    }
}
