/*
 * Maps GATT service and characteristic UUID strings to readable names, falling back to a
 * caller-given name for unknown ones. The table is filled once in init and is read only through
 * lookupName. The two public properties expose fixed UUIDs for the heart-rate characteristic and
 * the client configuration descriptor.
 */
package app.ble

class GattAttributes {
    private val names = HashMap<String, String>()
    val heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb"
    val clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb"

    init {
        names[HEART_RATE_MEASUREMENT] = "Heart Rate Measurement"
        names["0000180d-0000-1000-8000-00805f9b34fb"] = "Heart Rate Service"
        names["0000180a-0000-1000-8000-00805f9b34fb"] = "Device Information Service"
        names[MANUFACTURER_NAME_STRING] = "Manufacturer Name String"
        names[NOTIFY_AE02] = "NOTIFY"
        names[WRITE_WITHOUT_RESPONSE_AE03] = "WRITE_WITHOUT_RESPONSE"
        names[NOTIFY_AE04] = "NOTIFY"
    }

    fun lookupName(uuid: String?, defaultName: String): String {
        // A null or unlisted uuid returns defaultName. Keys are lowercase, so an uppercase UUID
        // string also falls back.
        return names[uuid] ?: defaultName
    }

    companion object {
        private val HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb"
        private val MANUFACTURER_NAME_STRING = "00002a29-0000-1000-8000-00805f9b34fb"
        private val NOTIFY_AE02 = "0000ae02-0000-1000-8000-00805f9b34fb"
        private val WRITE_WITHOUT_RESPONSE_AE03 = "0000ae03-0000-1000-8000-00805f9b34fb"
        private val NOTIFY_AE04 = "0000ae04-0000-1000-8000-00805f9b34fb"
    }
}
