/*
 * Bound service that keeps the GATT connection of the Bluetooth remote. A client binds it, takes
 * the service from LocalBinder, calls initialize and then connect with the chosen address. Once
 * connected it discovers the services, enables notifications on every characteristic that
 * GattAttributes names NOTIFY, and broadcasts each step as a com.example.bluetooth.le.ACTION_*
 * intent limited to this app's package, where SceneFormContext's receiver picks them up.
 */
package tw.com.renritia.sdk.player.nodes.bluetooth

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.ble.GattAttributes
import java.util.UUID

class BluetoothLeService : Service() {

    companion object {
        const val ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
    }

    inner class LocalBinder : Binder() {
        val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    private val binder = LocalBinder()
    private val gattAttributes = GattAttributes()
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Notification descriptors still to write; GATT takes one write at a time, so each finished
     * write starts the next.
     */
    private val pendingDescriptors = ArrayDeque<BluetoothGattDescriptor>()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    fun initialize(context: Context): Boolean {
        bluetoothAdapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        return bluetoothAdapter != null
    }

    /**
     * Starts the GATT connection to the device at address; false without an adapter. The outcome
     * arrives through the broadcasts.
     */
    @SuppressLint("MissingPermission")
    fun connect(address: String): Boolean {
        val adapter = bluetoothAdapter ?: return false
        val device: BluetoothDevice = adapter.getRemoteDevice(address)
        device.connectGatt(this, false, gattCallback)
        return true
    }

    private fun broadcastUpdate(action: String) {
        sendBroadcast(Intent(action).setPackage(packageName))
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            gatt.services.flatMap { it.characteristics }
                .filter { gattAttributes.lookupName(it.uuid.toString(), "") == "NOTIFY" }
                .forEach { characteristic ->
                    gatt.setCharacteristicNotification(characteristic, true)
                    characteristic.getDescriptor(UUID.fromString(gattAttributes.clientConfigUuid))?.let { pendingDescriptors.add(it) }
                }
            writeNextDescriptor(gatt)
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            writeNextDescriptor(gatt)
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE)
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun writeNextDescriptor(gatt: BluetoothGatt) {
        val descriptor = pendingDescriptors.removeFirstOrNull() ?: return
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor)
    }
}
