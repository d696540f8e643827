/*
 * Holds one voucher record read from JSON by Gson, with snake_case keys mapped to fields; isUsed
 * defaults to false, and every other field may be null.
 */
package tw.com.renritia.sdk.player.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Voucher(

    var id: Int? = null,

    @SerializedName("exchange_end_time")
    var exchangeEndTime: String? = null,

    @SerializedName("is_used")
    var isUsed: Boolean = false,

    @SerializedName("voucher_type_id")
    var voucherTypeId: Int? = null,

    @SerializedName("user_code_name")
    var userCodeName: String? = null,

    var serial: String? = null

) : Serializable
