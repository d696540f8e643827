package tw.com.renritia.sdk.scanner

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
class LigTagTest {
    private fun tag(rz: Float = 0f, ry: Float = 0f) =
        LigTag(7L, 1080f, 960f, true, 0f, ry, rz, 100f, -200f, 1500f)

    @Test
    fun transformPlacesTheTagInTheWorldInMetres() {
        // Identity camera: the axis flip maps (x, y, z) mm to (x, -y, -z) m; no rotation stays none.
        val pose = tag().transform(Transform())
        assertEquals(listOf(0.1f, 0.2f, -1.5f), pose.position.let { listOf(it.x, it.y, it.z) }.map { Math.round(it * 1e4f) / 1e4f })
        assertEquals(1f, pose.rotation.w, 1e-6f)
        // The camera's own translation is added.
        val moved = Transform().apply { translation = Vector3(1f, 2f, 3f) }
        assertEquals(1.1f, tag().transform(moved).position.x, 1e-6f)
    }

    @Test
    fun transformKeepsOnlyTheYawOfTheTag() {
        // A quarter turn about Y stays a quarter turn; one about Z (roll) is dropped.
        val yaw = tag(ry = (PI / 2).toFloat()).transform(Transform()).rotation
        assertEquals(0.7071f, Math.abs(yaw.y), 1e-3f)
        assertEquals(0.7071f, Math.abs(yaw.w), 1e-3f)
        val roll = tag(rz = (PI / 2).toFloat()).transform(Transform()).rotation
        assertEquals(1f, Math.abs(roll.w), 1e-5f)
    }

    @Test
    fun normalizeKeepsAUnitQuaternion() {
        val q = Quaternion(0f, 0.6f, 0f, 0.8f).normalize
        assertEquals(0.6f, q.y, 1e-6f)
        assertEquals(0.8f, q.w, 1e-6f)
    }
}
