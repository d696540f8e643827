/*
 * Runs a Bluetooth LE scan that stops itself after a fixed period and passes each result from a
 * device with a name to a function supplied by the caller. scanLeDevice works as a toggle: called
 * while idle, it starts the scan and posts a delayed stop to the main thread; called while
 * scanning, it stops at once and drops that delayed stop. Results arrive through leScanCallback,
 * which first checks the connect permission. If that permission is missing, it asks the hosting
 * activity for it and drops that result.
 */
package tw.com.renritia.sdk.player.nodes.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat

class ScannerService(context: Context, private val bluetoothLeScanner: BluetoothLeScanner, scanResultCallback: (ScanResult) -> Unit ) {
    private val leHandler: Handler = Handler(Looper.getMainLooper())
    private val mContext = context
    /**
     * Set by startScan and cleared by the delayed stop or a second call, so it decides whether the
     * next scanLeDevice call starts or stops.
     */
    private var scanning: Boolean = false
    /**
     * Stops scanning after 10 seconds.
     */
    private val SCAN_PERIOD: Long = 10000

    private val callback : (ScanResult)-> Unit = scanResultCallback

    @SuppressLint("MissingPermission")
    fun scanLeDevice() {
        if (bluetoothLeScanner != null) {
            if (!scanning) { // Stops scanning after a pre-defined scan period.
                // The stop is posted before the scan starts, so the scan ends SCAN_PERIOD ms
                // (10000, or 10 s) later on the main looper.
                leHandler.postDelayed({
                    scanning = false
                    bluetoothLeScanner.stopScan(leScanCallback)
                }, SCAN_PERIOD)
                scanning = true
                bluetoothLeScanner.startScan(leScanCallback)
            } else {
                scanning = false
                // The pending delayed stop goes too, so it cannot end a scan started after this.
                leHandler.removeCallbacksAndMessages(null)
                bluetoothLeScanner.stopScan(leScanCallback)
            }
        }
    }

    // Device scan callback.
    val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            if (ActivityCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // This needs mContext to be an Activity; request code 200 marks this request in
                // that activity's permission result callback.
                ActivityCompat.requestPermissions(
                    mContext as Activity, arrayOf<String>(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ), 200
                )
                return
            }
            // Devices that report no name are skipped.
            if(result.device.name == null){
                return
            }
            callback.invoke(result)
        }
    }
}
