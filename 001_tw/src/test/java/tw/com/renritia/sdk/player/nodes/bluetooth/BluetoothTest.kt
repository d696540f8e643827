/*
 * Robolectric tests for the Bluetooth remote flow, run against a shadowed adapter, LE scanner,
 * GATT and main looper. Each test first calls remotes to seed the scanner, and work posted to the
 * main looper runs only when a test idles it. The first test follows a launch through scanning, a
 * failed and then a successful connect, the activity result, GATT service discovery and a
 * notification that arrives as touches on a scene node. The other two check that a restarted scan
 * keeps its own period, and how the helper behaves when Bluetooth starts off, on an early confirm
 * and on close.
 */
package tw.com.renritia.sdk.player.nodes.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ShapeFactory
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import tw.com.renritia.sdk.player.ar.LiGArSceneView
import tw.com.renritia.sdk.player.ar.SceneFormContext

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /**
     * The application and its adapter are shared by every test, so each test sets the adapter's
     * shadow state itself through remotes.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter

    /** Permissions granted, Bluetooth [on]; the LE scanner reports a named remote, an unnamed device and a second remote. */
    private fun remotes(on: Boolean) {
        // Both the location permissions and the scan and connect permissions are granted, so
        // either set of permission checks passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // The unnamed second device is expected to be filtered out: the tests sort deviceNames and
        // expect only Clicker and Remote.
        listOf("00:11:22:33:44:01" to "Remote", "00:11:22:33:44:02" to null, "00:11:22:33:44:03" to "Clicker").forEach { (address, name) ->
            val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
            // Each result has an RSSI of -40, no scan record and a timestamp of 0.
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -40, 0L))
        }
        // The requested state is set only after the scan results are in place.
        shadowOf(adapter).setEnabled(on)
        shadowOf(adapter).setBleScanAlwaysAvailable(false) // so there is no LE scanner while Bluetooth is off
    }

    /**
     * Runs the tasks queued on the main looper, so posted helper, service and scanner callbacks
     * take effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // P12: launchBluetoothActivity starts the helper, which lists the named scanned devices, binds BluetoothLeService on
    // confirm and returns RESULT_OK once connecting starts; the connected remote's notifications tap the AR view's centre.
    @Test fun remoteConnectsAndItsDataTapsTheViewCentre() {
        remotes(on = true)
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var result: ActivityResult? = null
        val launcher = host.activityResultRegistry.register("bt", ActivityResultContracts.StartActivityForResult()) { result = it }
        val player = SceneFormContext()
        val view = LiGArSceneView(app).apply { layout(0, 0, 1080, 1920) }
        player.configureSceneView(view)
        val touches = ArrayList<Triple<Int, Float, Float>>()
        // A 0.2 m cube 2 m straight ahead is hit by a tap at the view centre, and the node records
        // each event's action and position.
        view.scene.addChild(object : Node() {
            // ArrayList.add returns true, so the node reports every touch as handled.
            override fun onTouchEvent(hitTestResult: HitTestResult, motionEvent: MotionEvent) =
                touches.add(Triple(motionEvent.actionMasked, motionEvent.x, motionEvent.y))
        }.apply { localPosition = Vector3(0f, 0f, -2f); setRenderable(ShapeFactory.makeCube(Vector3(0.2f, 0.2f, 0.2f), Vector3.zero(), null)) })

        player.launchBluetoothActivity(host, launcher)
        // The same intent builds the helper and later carries its result back to the host.
        val started = shadowOf(host).nextStartedActivityForResult
        val helper = Robolectric.buildActivity(BluetoothHelperActivity::class.java, started.intent).setup().get()
        idle()
        assertEquals(listOf("Clicker", "Remote"), helper.deviceNames.sorted())

        val service = Robolectric.buildService(BluetoothLeService::class.java).create().get()
        // Binding to BluetoothLeService then returns this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java), service.onBind(Intent()))
        ShadowBluetoothAdapter.setIsBluetoothSupported(false) // the first connect fails: shown, and unbound so a confirm binds again
        helper.confirmButton.performClick()
        idle()
        // Support is restored so the second confirm can connect.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        assertEquals(View.VISIBLE, helper.failedText.visibility)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        helper.spinner.setSelection(1) // the second entry, so the choice is the user's, not the spinner's first pick
        idle()
        helper.confirmButton.performClick()
        idle()
        // Once connecting starts, no scan callback is left registered.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(helper.isFinishing)
        // The helper's result is passed to the host, which calls the launcher's callback and fills
        // in result.
        shadowOf(host).receiveResult(started.intent, shadowOf(helper).resultCode, shadowOf(helper).resultIntent)
        assertEquals(Activity.RESULT_OK, result!!.resultCode)

        // The remote: a service with two notifying characteristics and a writable one, each with its client config.
        val remote = helper.scanResults[1].device
        // single() also checks that exactly one GATT connection was opened to that device.
        val gatt: BluetoothGatt = shadowOf(remote).bluetoothGatts.single()
        val gattService = BluetoothGattService(UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // All three characteristics are built the same way and differ only in UUID, yet only ae02
        // and ae04 are expected to get notifications enabled.
        val (notify, write, notify2) = listOf("ae02", "ae03", "ae04").map {
            BluetoothGattCharacteristic(UUID.fromString("0000$it-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
                gattService.addCharacteristic(this)
            }
        }
        // The service is what discovery on this GATT will report.
        shadowOf(gatt).addDiscoverableService(gattService)
        shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        listOf(notify, notify2).forEach { assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, it.descriptors.single().value) }
        assertNull(write.descriptors.single().value)
        // A connection alone must produce no touches.
        assertTrue(touches.isEmpty())

        // A one-byte notification on ae02 is expected to produce one down and one up event at the
        // view centre.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, byteArrayOf(1))
        idle()
        assertEquals(listOf(Triple(MotionEvent.ACTION_DOWN, 540f, 960f), Triple(MotionEvent.ACTION_UP, 540f, 960f)), touches)
    }

    // A scan stopped by a second call and started again runs its own 10 s: the first start's delayed stop is gone.
    @Test fun restartedScanKeepsItsPeriod() {
        remotes(on = true)
        // The callback is a no-op, because only the scanner's registration is checked.
        val scanner = ScannerService(app, adapter.bluetoothLeScanner) {}
        scanner.scanLeDevice()
        scanner.scanLeDevice()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        scanner.scanLeDevice()
        // The first start was 11 s ago, so a delayed stop left over from it would already have
        // fired at 10 s. The restart at 5 s runs until 15 s, so its callback must still be
        // registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty())
    }

    // The two slips: Bluetooth off at start (the scanner must be taken once it is on), confirm before any scan; then close.
    @Test fun bluetoothTurnedOnLaterAndConfirmBeforeScanThenClose() {
        remotes(on = false)
        val helper = Robolectric.buildActivity(BluetoothHelperActivity::class.java).setup().get()
        // With Bluetooth off, the helper asks for it to be enabled first.
        val enable = shadowOf(helper).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        helper.confirmButton.performClick() // nothing scanned or chosen yet: nothing happens
        assertTrue(!helper.isFinishing)

        shadowOf(adapter).setEnabled(true)
        // Bluetooth is on before the result is delivered, so the helper can obtain the scanner and
        // scan.
        shadowOf(helper).receiveResult(enable.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf("Clicker", "Remote"), helper.deviceNames.sorted())

        helper.icClose.performClick()
        assertTrue(helper.isFinishing)
        // Closing ends the helper with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(helper).resultCode)
    }
}
