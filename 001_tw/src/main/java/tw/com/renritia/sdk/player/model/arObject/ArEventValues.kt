/*
 * Holds the distance, look time and schedule settings of an AR event, read from JSON by Gson.
 * judgeMomentsIsTriggered turns the moments text into a TriggerCondition through PeriodParser and
 * tests it against the device's current local time.
 */
package tw.com.renritia.sdk.player.model.arObject

import android.util.Log

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Calendar

import tw.com.renritia.sdk.player.model.arObject.arEvents.PeriodParser
import tw.com.renritia.sdk.player.model.arObject.arEvents.TriggerCondition

data class ArEventValues(
    @SerializedName("activate_distance")
    var activateDistance: Float? = null,

    @SerializedName("distance")
    var proximityDistance: Float? = null,

    @SerializedName("look_at_time")
    var lookAtTime: Float? = null,

    @SerializedName("moments")
    var moments: String? = null,

    var periods: String? = null

) : Serializable {
    fun judgeMomentsIsTriggered(): Boolean {
        val pp = PeriodParser()
        val tc: TriggerCondition? = pp.getTriggerCondition(moments)
        // A null condition, or one that fails the format check, yields false, so a moments value
        // that cannot be parsed never triggers.
        val result = if (tc != null) {
            if (!tc.isMatchFormat()) {
                false
            } else {
                val calendar = Calendar.getInstance()
                val minute = calendar.get(Calendar.MINUTE)
                val hour = calendar.get(Calendar.HOUR_OF_DAY) // 小時，在24小時制中的指示
                val date = calendar.get(Calendar.DAY_OF_MONTH)
                val month = calendar.get(Calendar.MONTH)  // 從0開始
                val weekDay = calendar.get(Calendar.DAY_OF_WEEK)
                // Calendar counts months from 0 to 11 and weekdays from Sunday as 1 to Saturday as
                // 7, so both are shifted. March therefore reaches matchMon as 3, and Sunday
                // reaches matchWek as 0.
                tc.matchMin(minute) && tc.matchHou(hour) && tc.matchDay(date) && tc.matchMon(month+1) && tc.matchWek(weekDay-1)
            }
        } else {
            false
        }
        Log.e("ArEventValues", "週期觸發判斷結果：[$moments]的判定結果是=>[${if (result) "要" else "不要"}]執行")
        return result
    }
}
