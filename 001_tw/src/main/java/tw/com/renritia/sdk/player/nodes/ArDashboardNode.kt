/*
 * Shows an AR dashboard node that inflates a left- or right-facing view, then polls a farm sensor
 * API over HTTP and writes the readings into that view. The constructor builds the ViewRenderable
 * asynchronously, and once it is ready addNodeToScene binds the text views and starts the polling
 * loop. Each tick of the loop runs on the main looper. It builds the POST request once, when a
 * token can be obtained, enqueues it through OkHttp, and reschedules itself after
 * arObject.interval seconds. Responses are parsed on OkHttp's callback thread and applied to the
 * views through MainScope. release ends the loop by clearing the handler's queue.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import tw.com.renritia.sdk.player.LiGPlayer
import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.model.ArObjectModel

class ArDashboardNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {
    /**
     * These lateinit views are assigned only in addNodeToScene. Reading them before the renderable
     * loads throws UninitializedPropertyAccessException, which is why polling starts only after
     * they are bound.
     */
    lateinit var dashboardLayoutBg: ConstraintLayout
    lateinit var tvName: TextView
    lateinit var tvTemperature: TextView
    lateinit var tvHumidity: TextView
    lateinit var tvIllumination: TextView
    lateinit var tvCo2: TextView
    lateinit var tvEventData: TextView
    lateinit var tvEventData2: TextView
    lateinit var tvEventData3: TextView

    /**
     * Drives the polling loop on the main thread. stopCounter clears every message on this
     * handler, so nothing else should be posted through it.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var farmToken: String? = ""
    /**
     * Built on the first tick that has a token and reused on every later tick, so the token
     * captured at that moment is sent on every call.
     */
    private var req: Request? = null
    private var dashboardLayout = R.layout.ar_view_dashboard_right

    init {
        // A direction of 1 selects the left layout and any other value selects the right one. The
        // same test later picks the left or right background drawable.
        when (arObject.direction()) {
            1 -> {
                dashboardLayout = R.layout.ar_view_dashboard_left
            }
            else -> {
                dashboardLayout = R.layout.ar_view_dashboard_right
            }
        }

        // The build runs asynchronously. On failure the toast is shown and null is returned to
        // satisfy exceptionally, which leaves the node without a renderable and means polling
        // never starts.
        ViewRenderable.builder()
                .setView(context, dashboardLayout)
                .build()

                .thenAccept { renderable ->

                    // Setting the node to this Renderable and displaying the Sceneform ViewRenderable
                    addNodeToScene(renderable)
                }
                .exceptionally {

                    // Display a toast notification
                    Toast.makeText(context, "Unable to load renderable", Toast.LENGTH_SHORT).show()
                    null
                }

    }

    private fun addNodeToScene(viewRenderable: ViewRenderable) {

        // Set the node's renderable to our ViewRenderable
        setRenderable(viewRenderable)

        // All views must be bound before startCounter runs, because the response callbacks write
        // to them.
        dashboardLayoutBg = viewRenderable.view.findViewById<ConstraintLayout>(R.id.dashboard_layout)
        tvName = viewRenderable.view.findViewById<TextView>(R.id.tv_name)
        tvTemperature = viewRenderable.view.findViewById<TextView>(R.id.tv_temperature)
        tvHumidity = viewRenderable.view.findViewById<TextView>(R.id.tv_humidity)
        tvIllumination = viewRenderable.view.findViewById<TextView>(R.id.tv_illumination)
        tvCo2 = viewRenderable.view.findViewById<TextView>(R.id.tv_co2)

        tvEventData = viewRenderable.view.findViewById<TextView>(R.id.tv_eventdata)
        tvEventData2 = viewRenderable.view.findViewById<TextView>(R.id.tv_eventdata2)
        tvEventData3 = viewRenderable.view.findViewById<TextView>(R.id.tv_eventdata3)

        startCounter()
    }

    private fun callFarmAPI(req: Request) {
        // A new client is created for every call, and the request is enqueued so the network work
        // runs off the main thread.
        val client = OkHttpClient()

        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("Dead ${e}")
                // onFailure runs on an OkHttp worker thread, so the toast is posted to the main
                // thread through MainScope.
                MainScope().launch {
                    Toast.makeText(
                            this@ArDashboardNode.context,
                            "農場api錯誤",
                            Toast.LENGTH_SHORT
                    ).show()

                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    responseBody?.runCatching {
                        // The body is expected to be an object whose "d" value is a string holding
                        // a JSON array. Only the first element and its first sensordata entry are
                        // read. An empty array or a missing key makes the getters throw
                        // JSONException, which runCatching keeps from the callback thread, so that
                        // tick changes no view.
                        val jsonObject = JSONObject(responseBody)
                        val dataJsonString = jsonObject.getString("d")
                        val jsonArray = JSONArray(dataJsonString)
                        //only get first data
                        val dataObject = jsonArray.getJSONObject(0)
                        // 解析 JSON 中的 "displayname" 屬性
                        val displayName = dataObject.getString("displayname")
                        val sensorDataArray = dataObject.getJSONArray("sensordata")
                        val sensorDataObject = sensorDataArray.getJSONObject(0)

                        // Readings are formatted to one decimal with LiGPlayer.locale, so 23.456
                        // becomes "23.5". The checks further down compare these formatted strings
                        // against "-999.0" to detect a missing reading.
                        val temperature = String.format(LiGPlayer.locale, "%.1f", sensorDataObject.getDouble("temperature"))
                        val humidity = String.format(LiGPlayer.locale, "%.1f", sensorDataObject.getDouble("humidity"))
                        val co2 = String.format(LiGPlayer.locale, "%.1f", sensorDataObject.getDouble("co2"))
                        val luminance = String.format(LiGPlayer.locale, "%.1f", sensorDataObject.getDouble("luminance"))
                        val radiant = String.format(LiGPlayer.locale, "%.1f", sensorDataObject.getDouble("radiant"))
                        val par = String.format(LiGPlayer.locale, "%.1f", sensorDataObject.getDouble("par"))
                        //發生事件
                        val eventDataArray = dataObject.getJSONArray("eventdata")
                        // 解析 "eventdata" 屬性
                        val eventList = ArrayList<String>()

                        // Every event string is collected here, but at most three are shown.
                        for (i in 0 until eventDataArray.length()) {
                            val eventDataObject = eventDataArray.getJSONObject(i)
                            val event = eventDataObject.getString("event")
                            eventList.add(event)
                        }

                        // 顯示解析後的資料
                        println("Event List: $eventList")
                        println("Display name: $displayName")
                        println("Temperature: $temperature")
                        println("Humidity: $humidity")
                        println("CO2: $co2")
                        println("Luminance: $luminance")
                        println("Radiant: $radiant")
                        println("PAR: $par")
                        MainScope().launch {
                            // When there are fewer than three events, the remaining event views
                            // keep whatever text an earlier tick wrote, because they are never
                            // cleared.
                            for (i in 0 until kotlin.math.min(eventList.size, 3)) {
                                when (i) {
                                    0 -> {
                                        tvEventData.text = eventList[0]
                                    }
                                    1 -> {
                                        tvEventData2.text = eventList[1]
                                    }
                                    2 -> {
                                        tvEventData3.text = eventList[2]
                                    }
                                }
                            }
                            tvName.text = displayName
                            // A reading equal to "-999.0" is shown as "--" instead of the number.
                            if (temperature == "-999.0") {
                                tvTemperature.text = "--"
                            } else {
                                tvTemperature.text = temperature
                            }

                            if (humidity == "-999.0") {
                                tvHumidity.text = "--"
                            } else {
                                tvHumidity.text = humidity
                            }

                            // Shows the first available of par, radiant and luminance, and swaps
                            // in the background drawable that matches that unit and direction. For
                            // example, if par is "-999.0" and radiant is "12.3", the view shows
                            // 12.3 with the mol background. If all three are missing, it shows
                            // "--" over the par background.
                            if (par != "-999.0") {
                                tvIllumination.text = par
                                dashboardLayoutBg.setBackgroundResource(if (arObject.direction() == 1) R.drawable.norky_infoblock_left_par
                                else R.drawable.norky_infoblock_right_par)
                            } else if (radiant != "-999.0") {
                                tvIllumination.text = radiant
                                dashboardLayoutBg.setBackgroundResource(if (arObject.direction() == 1) R.drawable.norky_infoblock_left_mol
                                else R.drawable.norky_infoblock_right_mol)
                            } else if (luminance != "-999.0") {
                                tvIllumination.text = luminance
                                dashboardLayoutBg.setBackgroundResource(if (arObject.direction() == 1) R.drawable.norky_infoblock_left_lux
                                else R.drawable.norky_infoblock_right_lux)
                            } else {
                                tvIllumination.text = "--"
                                dashboardLayoutBg.setBackgroundResource(if (arObject.direction() == 1) R.drawable.norky_infoblock_left_par
                                else R.drawable.norky_infoblock_right_par)
                            }
                            if (co2 == "-999.0") {
                                tvCo2.text = "--"
                            } else {
                                tvCo2.text = co2
                            }
                        }
                    }

                } else {
                    // For a non-2xx response, the toast includes the status code, for example 500.
                    MainScope().launch {
                        Toast.makeText(
                                this@ArDashboardNode.context,
                                "農場api錯誤${response.code}",
                                Toast.LENGTH_SHORT
                        ).show()

                    }
                    println("Request failed with code ${response.code} and message ${response.message}")
                    response.close()
                }
            }
        })

    }

    /**
     * Conter section
     */
    private fun startCounter() {
        val r: Runnable = object : Runnable {
            override fun run() {
                // The interval is given in seconds and converted to milliseconds, so 30 becomes
                // 30000. Each early return exits before postDelayed, which stops the loop for good
                // when interval, resourceUrl or farmlandId is null.
                val interval = (arObject.interval() ?: return).toLong() * 1000
                val url = arObject.resourceUrl() ?: return
                val landId = arObject.farmlandId() ?: return
                if (req == null) {
                    // Without a scene no token is available; the request is built on a later tick
                    farmToken = LiGPlayer.context.ligScene?.tokenFromCred(arObject.cred() ?: return)
                    if (farmToken is String) {
                        // Produces a body of the form {"farmlandid": <id>, "token": <token>}.
                        val jsonData = Gson().toJson(
                                mapOf(
                                        "farmlandid" to landId,
                                        "token" to farmToken
                                )
                        )
                        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                        val requestBody = RequestBody.create(mediaType, jsonData)
                        req = Request.Builder()
                                .url(url)
                                .header("Accept", "application/json")
                                .header("Content-Type", "application/json")
                                .post(requestBody)
                                .build()
                    }
                }
                // No call is made on a tick where the request could not be built, but the tick is
                // still rescheduled.
                req?.let {
                    callFarmAPI(it)
                }

                // Reposting this same Runnable forms the loop. An interval of 0 reposts
                // immediately, so calls are enqueued on every pass of the looper.
                handler.postDelayed(this, interval)
            }
        }
        // The first tick runs as soon as the main looper reaches it, without waiting one interval.
        handler.post(r)
    }

    private fun stopCounter() {
        // Passing null removes every pending tick. A call already enqueued can still complete and
        // update the views.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Clear objects, if any.
     */
    override fun release() {
        // The base release runs first, and then the polling loop is halted.
        super.release()
        stopCounter()
    }
}
