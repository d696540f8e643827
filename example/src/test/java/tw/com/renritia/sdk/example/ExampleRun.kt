/*
 * Runs the example app under Robolectric, the host here: the replacement server on the given data folder, a camera
 * whose frames come from the given NV21 file, and ExampleActivity started with the given product key.
 * Usage: ExampleRun --data <folder> --product-key <key> --frame <file.nv21>  (README: mvn -q -pl example exec:exec ...)
 */
package tw.com.renritia.sdk.example

import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import stubs.camera.ShadowFramePlanes
import stubs.server.LocalServer

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test fun run() {
        // Started here, not in main: inside the sandbox the server's TLS comes from the provider Robolectric installs.
        LocalServer.start(File(System.getProperty("example.data")))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val intent = Intent(app, ExampleActivity::class.java).putExtra("productKey", System.getProperty("example.product-key"))
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        // The clock moves in frame steps (the camera sends a frame each 40 ms) until a few frames after the first
        // tag, for ten seconds at most.
        var after = 5
        for (step in 1..250) {
            if (activity.get().firstTag.get() != null && after-- == 0) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(40)
        }
        if (activity.get().firstTag.get() == null) println("no tag read in ten seconds")
        activity.pause().stop().destroy()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { it[0] to it.getOrNull(1) }
            val (data, key, frame) = listOf("--data", "--product-key", "--frame").map { options[it] }
            if (data == null || key == null || frame == null) {
                System.err.println("usage: --data <folder> --product-key <key> --frame <file.nv21>")
                exitProcess(2)
            }
            System.setProperty(ShadowFramePlanes.FRAME_PROPERTY, frame)
            System.setProperty("example.product-key", key)
            System.setProperty("example.data", data)
            val result = JUnitCore.runClasses(ExampleRun::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
