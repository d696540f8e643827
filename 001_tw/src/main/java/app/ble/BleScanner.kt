/*
 * Runs Bluetooth LE scans on demand, ends each one after a fixed ten seconds through a stop posted
 * to the main-thread handler, and passes results from named devices to the supplied callback.
 * toggleScan starts or stops based on the scanning flag, which both it and the timed stop clear.
 * If BLUETOOTH_CONNECT is not granted, an incoming result triggers a permission request instead of
 * being forwarded, so the context must be an Activity.
 */
package app.ble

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

class BleScanner(
    private val context: Context,
    private val bluetoothLeScanner: BluetoothLeScanner,
    private val scanResultCallback: (ScanResult) -> Unit,
) {
    /**
     * Scan length in milliseconds: 10000 ms means stopScanTask ends a scan 10 s after it starts.
     */
    private val scanPeriodMs = 10000L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is true from startScan until toggleScan or the timed stop ends the scan, and it picks
     * the toggleScan branch.
     */
    private var scanning = false

    val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            // Reading device.name below needs BLUETOOTH_CONNECT, so without it the result is
            // dropped and a request is made with code 200.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf<String>(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                    ), 200
                )
                return
            }

            // Results from devices that report no name are discarded.
            if (result.device.name == null) {
                return
            }

            scanResultCallback.invoke(result)
        }

    }

    @SuppressLint("MissingPermission")
    fun toggleScan() {
        if (!scanning) {
            // The stop is posted before the scan starts, so the scan ends after scanPeriodMs even
            // if toggleScan is never called again.
            handler.postDelayed({
                stopScanTask()
            },
                scanPeriodMs)
            scanning = true
            bluetoothLeScanner.startScan(scanCallback)
        } else {
            scanning = false
            // The pending stop goes too, so it cannot end a scan started after this.
            handler.removeCallbacksAndMessages(null)
            bluetoothLeScanner.stopScan(scanCallback)
        }
    }

     @SuppressLint("MissingPermission")
     private fun stopScanTask() {
        scanning = false
        bluetoothLeScanner.stopScan(scanCallback)
     }
}
