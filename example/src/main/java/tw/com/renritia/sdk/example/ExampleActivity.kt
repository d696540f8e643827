/*
 * The example app: the host app's part and no more. It shows a LiGArSceneView and hands it to the player,
 * initializes the scanner with the product key it is started with (extra "productKey") and starts it, prints
 * each status and tag, and hands the first tag's light id to the player with the token the scanner holds.
 */
package tw.com.renritia.sdk.example

import android.app.Activity
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import tw.com.renritia.sdk.player.LiGPlayer
import tw.com.renritia.sdk.player.ar.LiGArSceneView
import tw.com.renritia.sdk.scanner.LiGScanner
import tw.com.renritia.sdk.scanner.LigTag
import tw.com.renritia.sdk.scanner.SdkException.StatusCode

class ExampleActivity : Activity() {
    private val statuses = ConcurrentHashMap.newKeySet<StatusCode>()
    val firstTag = AtomicReference<LigTag>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sceneView = LiGArSceneView(this)
        setContentView(sceneView)
        LiGPlayer.context.configureSceneView(sceneView)

        LiGScanner.onStatusReported = { status ->
            println("LiGScanner status: $status")
            statuses += status
            // Starts once the device check and the licence answer are in: start() reports DEVICE_STATUS_UNKNOWN
            // while the check runs, and a refused licence stops a scanner that is already running.
            if (StatusCode.DEVICE_IS_SUPPORTED in statuses &&
                (StatusCode.AUTHENTICATION_OK in statuses || StatusCode.AUTHENTICATION_FAILED in statuses)) {
                runOnUiThread { LiGScanner.start() }
            }
        }
        LiGScanner.onLigtagFound = { tag ->
            println("LiGScanner tag: id ${tag.deviceId} at (${tag.coordinateX}, ${tag.coordinateY}), " +
                "translation (${tag.translation.x}, ${tag.translation.y}, ${tag.translation.z}) mm")
            if (firstTag.compareAndSet(null, tag)) play(tag)
        }
        LiGScanner.initialize(this, intent.getStringExtra("productKey")!!)
    }

    private fun play(tag: LigTag) {
        LiGPlayer.context.accessToken = LiGScanner.accessToken
        if (LiGPlayer.context.accessToken == null) println("LiGPlayer: no token (the licence was refused), light ${tag.deviceId} not loaded")
        LiGPlayer.context.load(tag.deviceId, LiGPlayer.locale.toLanguageTag()) {
            println("LiGPlayer: light ${tag.deviceId} loaded, ${it?.scenes?.size ?: 0} scenes")
        }
    }

    override fun onDestroy() {
        LiGScanner.stop()
        super.onDestroy()
    }
}
