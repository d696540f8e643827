/*
 * Supplies device identity values. initWithContext must run first to bind the preferences store,
 * after which getLigDeviceID returns a random UUID that is persisted across calls. deviceBrand
 * returns a fixed string whenever isQ3 is set.
 */
package tw.com.renritia.sdk.algo.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

object DeviceUtil {
    private var sp: SharedPreferences? = null

    var isQ3: Boolean = false

    fun initWithContext(context: Context) {
        sp = context.getSharedPreferences("LiGScanner", Context.MODE_PRIVATE)
    }

    @JvmStatic
    val deviceBrand: String
        get() = if (isQ3)
            "google_Pixel 3 XL"
        else
            "${SystemUtil.deviceBrand}_${SystemUtil.systemModel}"

    private const val LIG_DEVICE_ID_KEY = "lig_device_id"
    fun getLigDeviceID() : String {
        // Before initWithContext, this returns an empty string and stores nothing.
        var sp = sp ?: return ""

        val currentID: String? = sp.getString(LIG_DEVICE_ID_KEY, "")
        return if (currentID.isNullOrEmpty()) {
            val newID = UUID.randomUUID().toString()
            sp.edit { putString(LIG_DEVICE_ID_KEY, newID) }
            newID
        } else {
            currentID
        }
    }
}
