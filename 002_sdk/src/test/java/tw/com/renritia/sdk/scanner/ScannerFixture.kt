package tw.com.renritia.sdk.scanner

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import stubs.server.LocalServer
import tw.com.renritia.sdk.scanner.SdkException.StatusCode

/** A data folder for the replacement server, a camera, and what the scanner reports. */
class ScannerFixture(folder: File, profile: Boolean) {
    val context: Context = RuntimeEnvironment.getApplication()
    val statuses = CopyOnWriteArrayList<StatusCode>()
    val tags = CopyOnWriteArrayList<LigTag>()

    init {
        if (profile) File(folder, "sdk-file/type/${Build.BRAND}_${Build.MODEL}.json").apply { parentFile.mkdirs() }
            .writeText("""{"Innerparameter":{"fx":100,"fy":100,"cx":32,"cy":24},"Isoparameter":{"default":400},
                "Exposureparameter":{"default":20000},"Focusparameter":{"default":2.5},"Sizeparameter":{"width":64,"height":48}}""")
        File(folder, "sdk-file/tag_model_mapping.json").apply { parentFile.mkdirs() }.writeText("""[{"id":"42","model":"3"}]""")
        LocalServer.start(folder)
        shadowOf(context.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        LiGScanner.onStatusReported = { statuses += it }
        LiGScanner.onLigtagFound = { tags += it }
    }

    /** Writes a 64x48 NV21 frame, lit (Y = 255, chroma = the tag id) over the given square when one is given. */
    fun frame(file: File, id: Int = 0, left: Int = 0, top: Int = 0, size: Int = 0): File {
        val nv21 = ByteArray(64 * 48 * 3 / 2) { if (it < 64 * 48) 40 else 128.toByte() }
        for (y in top until top + size) for (x in left until left + size) {
            nv21[y * 64 + x] = 255.toByte()
            nv21[64 * 48 + (y / 2) * 64 + (x / 2) * 2] = id.toByte()
            nv21[64 * 48 + (y / 2) * 64 + (x / 2) * 2 + 1] = id.toByte()
        }
        file.writeBytes(nv21)
        System.setProperty("stubs.camera.frame", file.path)
        return file
    }

    /** Moves the clock in frame steps until the condition holds, or fails after about ten seconds. */
    fun await(condition: () -> Boolean) {
        repeat(250) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(40)
        }
        throw AssertionError("timed out; statuses $statuses, tags $tags")
    }
}
