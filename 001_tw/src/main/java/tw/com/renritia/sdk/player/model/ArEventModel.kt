/*
 * Binds one ArEvent's trigger to an ArBaseNode. registeredBy reads the event id as an ArEventEnum,
 * gives the node the event's actions, then wires the matching trigger: an immediate run, a click,
 * distance or on-screen callbacks, or a background polling loop for scheduled moments and time
 * windows. Every firing launches node.runActions with the event type on a coroutine. Distance
 * triggers keep state in locationTriggered and lastDistance, so one instance should serve a single
 * node.
 */
package tw.com.renritia.sdk.player.model

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.arObject.ArEvent
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.ArModelNode

class ArEventModel(private val event: ArEvent, private val arEventManager: ArEventManager) {

    /**
     * Latch for LOCATION so it fires once per approach. It is reset only when a reading is beyond
     * the activate distance.
     */
    var locationTriggered = false

    /**
     * Falls back to 1 when values or the field is missing. The result is compared directly with
     * the distance the node's listener reports.
     */
    private fun distanceToFire(): Float {
        return event.values?.activateDistance ?: 1F
    }

    private fun distanceToProximity(): Float {
        return event.values?.proximityDistance ?: 1F
    }

    /**
     * Taken in seconds, defaulting to 2, and converted to milliseconds in the LOOK_AT check.
     */
    private fun durationToFire(): Float {
        return event.values?.lookAtTime ?: 2F
    }

    /**
     * Builds a new list on each call, and an empty one when the event has no actions.
     */
    fun actions(): List<ArActionModel> {
        return ArrayList<ArActionModel>().apply {
            event.actions?.forEach {
                add(ArActionModel(it))
            }
        }
    }


    /**
     * Previous distance reading, shared by the PROXIMITY branches. It is null until the first
     * reading, so that reading can never fire.
     */
    private var lastDistance: Float? = null

    /** 每多久檢查一次judgeMomentIsTriggered */
    private val judgeInterval = 60 * 1000L

    /** 每多久檢查一次在period中 */
    private val periodInterval = 1000L

    /**
     * The Z pattern needs a numeric zone offset such as +0800 in each period bound.
     */
    private val isoDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())

    /**
     * Chains onto the node's distance listener, so every distance event of one node fires.
     */
    private fun ArBaseNode.onDistance(listener: (Float) -> Unit) {
        val previous = onDistanceListener
        onDistanceListener = { node, distance -> previous?.invoke(node, distance); listener(distance) }
    }

    /**
     * Returns without doing anything when the id is null or does not map to an ArEventEnum.
     * Actions are handed to the node before any trigger can run them.
     */
    fun registeredBy(node: ArBaseNode) {
        event.id?.let {
            val eventType = ArEventEnum.fromInt(it) ?: return

            //更新node action
            node.readActions(eventType, actions())

            when (eventType) {
                ArEventEnum.REPEAT_FOREVER -> {
                    // Runs once at registration with the true flag. Any repeating is left to the
                    // node, and the run is the scene's job, so unloadScene ends it.
                    SceneFormContext.sharedInstance.jobs += CoroutineScope(Dispatchers.Main).launch {
                        node.runActions(ArEventEnum.REPEAT_FOREVER, true)
                    }
                }

                ArEventEnum.TOUCH -> {
                    node.onClickListener = {
                        // Logs the click and reports it before running the actions.
                        SceneFormContext.sharedInstance.logsAPI(node.arObject.id)
                        SceneFormContext.sharedInstance.gaBtnClickListener?.invoke(node.arObject.id.toString())
                        CoroutineScope(Dispatchers.Main).launch {
                            node.runActions(ArEventEnum.TOUCH)
                        }
                    }
                }

                ArEventEnum.LOCATION -> {
                    node.onDistance { distance ->
                        if (distanceToFire() > distance && !locationTriggered) {
                            CoroutineScope(Dispatchers.Main).launch {
                                node.runActions(ArEventEnum.LOCATION)
                            }
                            locationTriggered = true
                        } else if (distanceToFire() < distance) {
                            locationTriggered = false
                        }
                    }
                }

                ArEventEnum.LOOK_AT -> {
                    node.onScreenListener = { _, duration ->
                        if (duration % (durationToFire() * 1000).toLong() == 0L) {
                            CoroutineScope(Dispatchers.Main).launch {
                                node.runActions(ArEventEnum.LOOK_AT)
                            }
                        }
                    }
                }

                ArEventEnum.PROXIMITY_ENTER -> {
                    node.onDistance { distance ->
                        if (distanceToProximity() >= distance && (lastDistance?.let { it > distanceToProximity() } == true)) {
                            CoroutineScope(Dispatchers.Main).launch {
                                node.runActions(ArEventEnum.PROXIMITY_ENTER)
                            }
                        }
                        lastDistance = distance
                    }
                }

                ArEventEnum.PROXIMITY_LEAVE -> {
                    node.onDistance { distance ->
                        if (distance > distanceToProximity() && (lastDistance?.let { it <= distanceToProximity() } == true)) {
                            CoroutineScope(Dispatchers.Main).launch {
                                node.runActions(ArEventEnum.PROXIMITY_LEAVE)
                            }
                        }
                        lastDistance = distance
                    }
                }

                ArEventEnum.CRON_TRIGGER -> {
                    // Checks once a minute, starting only after the first delay. isRunning skips
                    // checks while actions run and is cleared when they end. The loop is
                    // the scene's job, so unloadScene ends it.
                    SceneFormContext.sharedInstance.jobs += CoroutineScope(Dispatchers.Default).launch {
                        var isRunning = false
                        while (isActive) {
                            delay(judgeInterval)
                            if (isRunning) {
                                continue
                            }
                            event.values?.let {
                                if (!it.judgeMomentsIsTriggered()) {
                                    return@let
                                }
                                isRunning = true
                                // A child run, awaited, so the node's stopAction ends the run and
                                // not this loop; the flag is cleared after the join, whether the
                                // run finished or was cancelled.
                                launch {
                                    node.runActions(ArEventEnum.CRON_TRIGGER)
                                }.join()
                                isRunning = false
                            }
                        }
                    }
                }

                ArEventEnum.PERIOD_TRIGGER -> {
                    val periodTriggerJob = CoroutineScope(Dispatchers.Default).launch {
                        val mutex = Mutex()
                        var isRunning = false
                        var runningActionEndTime: Date? = null

                        // A null periods value ends this job at once, but the job is still
                        // registered below.
                        val periodString = event.values?.periods ?: return@launch

                        val periodJsonArray = JSONArray(periodString)

                        val currentTime = Date()

                        val periods: ArrayList<Pair<Date, Date>> = arrayListOf()
                        for (i in 0 until periodJsonArray.length()) {
                            // Each entry is expected as start>end. Entries without exactly one '>'
                            // or with unparsable bounds are dropped. Periods already ended when
                            // the job starts are kept out.
                            val text = periodJsonArray[i].toString()
                            val texts = text.split('>')
                            if (texts.size == 2) {
                                val startTime = isoDateFormatter.parse(texts[0], ParsePosition(0)) ?: continue
                                val endTime = isoDateFormatter.parse(texts[1], ParsePosition(0)) ?: continue
                                if (currentTime < endTime) {
                                    periods.add(Pair(startTime, endTime))
                                }
                            }
                        }

                        while (isActive) {
                            delay(periodInterval)

                            // Every tick holds the mutex, so the start and stop decisions never
                            // interleave with the completion block's reset.
                            mutex.withLock {
                                if (runningActionEndTime != null) {
                                    // Once the current period's end has passed, whether its actions
                                    // still run or have finished, this cancels their run, stops and
                                    // pauses the node, clears the running state and hides the node
                                    // on the main thread.
                                    runningActionEndTime?.let {
                                        val currentTime = Date()
                                        if (currentTime > it) {
                                            coroutineContext.cancelChildren()
                                            node.stopAction()
                                            when (node) {
                                                is ArModelNode -> {
                                                    node.playPause()
                                                }
                                            }
                                            isRunning = false
                                            runningActionEndTime = null
                                            MainScope().launch {
                                                node.isEnabled = false
                                            }
                                        }
                                    }
                                }
                                if (!isRunning) {
                                    for (period in periods) {
                                        val (startTime, endTime) = period

                                        //當前時間需在該時段內
                                        val isValidPeriod = Date().let {
                                            // Both bounds are exclusive, so a tick landing exactly
                                            // on start or end does not count.
                                            return@let it < endTime && it > startTime
                                        }

                                        if (isValidPeriod) {
                                            isRunning = true
                                            // The node is shown only while a period is active. The
                                            // visibility change is posted to the main thread.
                                            MainScope().launch {
                                                node.isEnabled = true
                                            }
                                            runningActionEndTime = endTime
                                            // Launched, not awaited, so later ticks can check the
                                            // period's end while the actions run.
                                            launch { node.runActions(
                                                ArEventEnum.PERIOD_TRIGGER,
                                                onCompletion = {
                                                    runBlocking {
                                                        // Taken through runBlocking because the block runs
                                                        // outside this coroutine. Clearing isRunning means a
                                                        // period that is still current restarts the actions on
                                                        // a later tick; the end time stays for the hiding.
                                                        mutex.withLock {
                                                            isRunning = false
                                                        }
                                                    }
                                                }) }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Each period's loop is the scene's job, so unloadScene cancels every one.
                    SceneFormContext.sharedInstance.jobs += periodTriggerJob
                }

                else -> {}
            }
        }

    }
}
