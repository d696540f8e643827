/*
 * Lets the user pick a nearby Bluetooth LE device from a spinner and connect to it, returning
 * RESULT_OK to the caller on success. onCreate wires the views and launchers, then start() checks
 * runtime permissions and Bluetooth state before initScannerService creates a ScannerService whose
 * results fill the spinner. Choosing an entry sets selectedResult. The confirm button then stops
 * scanning and binds BluetoothLeService, and mServiceConnection makes the connection once the
 * service is bound. The permission and enable-Bluetooth callbacks re-enter this same path, so
 * scanning begins only once both are satisfied.
 */
package tw.com.renritia.sdk.player.nodes.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import tw.com.renritia.sdk.player.R

class BluetoothHelperActivity : AppCompatActivity() {

    lateinit var icClose: ImageView
    lateinit var spinner: Spinner
    lateinit var confirmButton: Button
    lateinit var failedText: TextView
    /**
     * scanResults, deviceNames and deviceAddress are parallel lists sharing one index, so a
     * spinner position maps straight to scanResults; they must grow together, as in the scan
     * callback.
     */
    val scanResults: ArrayList<ScanResult> = ArrayList()
    var deviceNames: ArrayList<String> = ArrayList()
    val deviceAddress: ArrayList<String> = ArrayList()
    /**
     * Backed by deviceNames itself, so calling notifyDataSetChanged after adding to that list
     * refreshes the spinner.
     */
    lateinit var adapter: ArrayAdapter<String>

    var bluetoothManager: BluetoothManager? = null
    var bluetoothAdapter: BluetoothAdapter? = null
    var bluetoothLeScanner: BluetoothLeScanner? = null

    var scannerService: ScannerService? = null
    var mBluetoothLeService: BluetoothLeService? = null
    /**
     * Holds the spinner's current choice and stays null until an item is selected; both the
     * confirm button and the service connection do nothing while it is null.
     */
    var selectedResult: ScanResult? = null

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. If Bluetooth is off, scannerService is still null here, so the
     * scanLeDevice call is skipped and scanning starts from the enable-Bluetooth callback instead.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val allGranted = permissions.all { it.value }
            if (allGranted) {
                if (bluetoothAdapter == null || !bluetoothAdapter!!.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    enableBluetoothLauncher.launch(enableBtIntent)
                } else {
                    initScannerService()
                }
                scannerService?.scanLeDevice()
            } else {
                Toast.makeText(this, "需要藍芽權限", Toast.LENGTH_SHORT).show()
                // Any denied permission ends the flow: the user is sent to this app's settings and
                // the screen closes.
                gotoAppSettings()
                finish()
            }
        }

    private lateinit var enableBluetoothLauncher: ActivityResultLauncher<Intent>

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            // call functions on service to check connection and connect to devices
            if (!mBluetoothLeService!!.initialize(this@BluetoothHelperActivity)) {
                Log.e(BluetoothHelperActivity::class.simpleName, "Unable to initialize Bluetooth")
            }

            selectedResult?.let {
                // Automatically connects to the device upon successful start-up initialization.
                if (mBluetoothLeService!!.connect(selectedResult!!.device.address)) {
                    setResult(RESULT_OK, Intent())
                    finish()
                } else {
                    failedText.visibility = View.VISIBLE
                    // Unbound, so the next confirm binds again and this callback tries once more.
                    unbindService(this)
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_helper)
        icClose = findViewById(R.id.ic_close)
        spinner = findViewById(R.id.bluetooth_spinner)
        confirmButton = findViewById(R.id.confirm_button)
        failedText = findViewById(R.id.failed_text)
        adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceNames)
        bluetoothManager = getSystemService(BluetoothManager::class.java)
        bluetoothAdapter = bluetoothManager!!.adapter
        spinner.adapter = adapter

        // Registered before the start() call below, because start() may launch it at once. After
        // the user turns Bluetooth on, start() runs again, so the permission check passes and
        // scanning begins.
        enableBluetoothLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                initScannerService()
                start() // make sure process starts after bluetooth enabled
            } else {
                Toast.makeText(this, "需要開啟藍牙", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes scanResults because deviceNames, the adapter's data, is
                // filled in the same order.
                selectedResult = scanResults[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        icClose.setOnClickListener { onBackPressed() }

        confirmButton.setOnClickListener {
            // Stops the scan through the same callback ScannerService scans with, so no results
            // are added while binding and connecting; before any scan there is nothing to stop.
            scannerService?.let { bluetoothLeScanner!!.stopScan(it.leScanCallback) }
            selectedResult?.let {
                // Binding the service connects to the selected device once it is up.
                val gattServiceIntent = Intent(this@BluetoothHelperActivity, BluetoothLeService::class.java)
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE)
            }
        }

        start()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Reports cancellation to the caller when the close icon or the back action is used.
        setResult(RESULT_CANCELED, Intent())
    }

    @SuppressLint("MissingPermission")
    fun initScannerService() {
        // Returns early when a scanner already exists, so repeated start() calls never create a
        // second one, and also when Bluetooth is missing or off.
        if (scannerService != null || bluetoothAdapter == null || !bluetoothAdapter!!.isEnabled) return
        // Taken here, once Bluetooth is on (it is null while off); this scanner is the one handed to
        // ScannerService and used by the confirm button to stop scanning.
        bluetoothLeScanner = bluetoothAdapter!!.bluetoothLeScanner
        scannerService = ScannerService(this, bluetoothLeScanner!!) {
            // Results are deduplicated by address: if the same device is reported twice, only the
            // first result is kept and the spinner is left unchanged.
            if (deviceAddress.contains(it.device.address).not()) {
                deviceNames.add(it.device.name)
                deviceAddress.add(it.device.address)
                scanResults.add(it)
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun start() {
        val permissionsToRequest = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )

        val allPermissionsGranted = permissionsToRequest.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

        if (allPermissionsGranted) {
            // 如果已授予所有权限，则检查蓝牙状态并扫描
            if (bluetoothAdapter == null || !bluetoothAdapter!!.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                enableBluetoothLauncher.launch(enableBtIntent)
            } else {
                initScannerService()
            }
            // When Bluetooth was off, this call does nothing, because scannerService is only
            // created later in the enable callback.
            scannerService?.scanLeDevice()
        } else {
            // 如果未授予所有权限，则请求所有缺失的权限
            requestMultiplePermissions.launch(permissionsToRequest)
        }
    }

    fun gotoAppSettings() {
        try {
            // Opens this app's details page in system settings, where the denied permissions can
            // be granted by hand.
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            // 启动应用程序详情设定 Activity
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If no settings screen can handle the intent, the error is logged and a long toast
            // asks the user to grant the permissions in app settings themselves.
            Log.e(BluetoothHelperActivity::class.simpleName, "無法找到應用程式設定 Activity: ${e.message}")
            Toast.makeText(this, "請前往應用程式設定手動授予權限。", Toast.LENGTH_LONG).show()
        }
    }

}
