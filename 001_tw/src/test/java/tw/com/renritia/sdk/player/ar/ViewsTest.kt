/*
 * Robolectric tests cover the web bottom sheet, the photo view, the progress popup and the AR
 * scene view's tap dispatch. Each test builds its view in a Robolectric Activity and runs the main
 * looper through idle or idleFor, so that posted work happens. It then inspects the view tree or
 * the Robolectric shadows. tree flattens a hierarchy for searching, and request builds a minimal
 * WebResourceRequest so the test can call the WebViewClient directly.
 */
package tw.com.renritia.sdk.player.ar

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.widget.ImageView
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ShapeFactory
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.com.renritia.sdk.player.ObservableWebView
import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.WebViewBottomDialog
import tw.com.renritia.sdk.player.nodes.view.ArPhotoView
import tw.com.renritia.sdk.player.nodes.view.ProgressHelperView

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so only tests that touch it create an Activity; setup() runs that Activity up to
     * resumed.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Walks depth-first, parent before children; a view that is not a ViewGroup yields only
     * itself.
     */
    private fun View.tree(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).tree() } } ?: emptySequence())

    /**
     * Only the URL varies: every request is a main-frame GET with a gesture, so the client's
     * decision rests on the URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // P13: the sheet takes 90 % of the window, loads a pdf through the viewer, keeps http(s) links, follows an
    // intent link's fallback, refuses other schemes, and the close button dismisses it.
    @Test fun browserDialogOpensAndCloses() {
        val dialog = WebViewBottomDialog(activity, "https://api.vendor.example/menu.pdf")
        dialog.show()
        // Idling runs the dialog's posted layout and load before the tree is searched.
        shadowOf(Looper.getMainLooper()).idle()
        // single() also asserts that the sheet holds exactly one ObservableWebView.
        val web = dialog.window!!.decorView.tree().filterIsInstance<ObservableWebView>().single()
        assertEquals("https://docs.google.com/viewer?url=https://api.vendor.example/menu.pdf", shadowOf(web).lastLoadedUrl)
        val height = activity.windowManager.currentWindowMetrics.bounds.height()
        // The height is set on the WebView's parent. For a window 1000 px tall, it would be 900.
        assertEquals((height * 0.9f).toInt(), (web.parent as View).layoutParams.height)

        val client = shadowOf(web).webViewClient
        // false means the WebView loads the http(s) link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://api.vendor.example/page")))
        // true means the client took the link: instead of starting the intent, it loads the
        // decoded browser_fallback_url, as the next assertion shows.
        assertTrue(client.shouldOverrideUrlLoading(web, request(
            "intent://scan/#Intent;scheme=app;S.browser_fallback_url=https%3A%2F%2Fapi.vendor.example%2Ffb;end")))
        assertEquals("https://api.vendor.example/fb", shadowOf(web).lastLoadedUrl)
        // A market: link is also consumed with true, so the WebView does not try to load it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=x")))

        // The close button is found as the only clickable ImageView in the dialog.
        dialog.window!!.decorView.tree().single { it is ImageView && it.hasOnClickListeners() }.performClick()
        // Two seconds of looper time let the dismissal finish before isShowing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(dialog.isShowing)
    }

    // P13: the placeholder shows first; a wide photo's long side takes the short side capped at 500 px, a square
    // one becomes 500 x 500.
    @Test fun photoViewSizesTheImage() {
        val photo = ArPhotoView(activity)
        activity.setContentView(photo)
        val image = photo.getChildAt(0) as ImageView
        assertEquals(R.drawable.ic_pic_loading, shadowOf(image.drawable).createdFromResId)
        fun load(width: Int, height: Int): List<Int> {
            val file = File(tmp.root, "${width}x$height.png")
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
            photo.setImageUri(Uri.fromFile(file))
            // Decoding does not finish within the call. The loop idles the looper and sleeps until
            // layoutParams.width is no longer negative (MATCH_PARENT is -1), giving up after 20 s.
            val deadline = System.currentTimeMillis() + 20000
            while (photo.layoutParams.width < 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            // The width is set back to -1 after reading, so that the next load's wait starts over.
            return listOf(photo.layoutParams.width, photo.layoutParams.height).also { photo.layoutParams.width = -1 }
        }
        // For 2000 x 1000, the long side is capped at 500 and the short side keeps the 2:1 ratio
        // at 250.
        assertEquals(listOf(500, 250), load(2000, 1000))
        assertEquals(listOf(500, 500), load(800, 800))
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.scaleType)
    }

    // The progress popup is shown in the window of the Activity that a wrapped context leads to, and not at all
    // from the application context, which has no window.
    @Test fun progressPopupNeedsAnActivityWindow() {
        // A ContextThemeWrapper has no window of its own, yet the popup's token must be the
        // Activity's, so the helper has to unwrap the context.
        val wrapped = ProgressHelperView().apply { showDialog(ContextThemeWrapper(activity, 0), "0%") }
        // The root of the popup's content view holds the WindowManager.LayoutParams that the popup
        // was added with.
        val params = wrapped.popupWindow!!.contentView.rootView.layoutParams as WindowManager.LayoutParams
        assertEquals(activity.window.decorView.windowToken, params.token)
        assertFalse(ProgressHelperView().apply { showDialog(activity.applicationContext, "0%") }.isDialogVisible())
    }

    // P8: a tap goes to the first selectable node the ray hits; with none selectable the view handles it.
    @Test fun tapReachesFirstSelectableNode() {
        val view = LiGArSceneView(activity)
        // Measured and laid out at 100 x 100, so a tap at (50, 50) sends its ray through the
        // centre.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 100)
        val touched = mutableListOf<String>()
        // Each node is a unit cube on the view axis at depth z. onTouchEvent records the label and
        // returns true, since adding to a list returns true.
        fun box(label: String, z: Float, selectable: Boolean) = object : Node() {
            override fun onTouchEvent(hit: HitTestResult, event: MotionEvent): Boolean = touched.add(label)
        }.apply {
            renderable = ShapeFactory.makeCube(Vector3.one(), Vector3.zero(), null)
            localPosition = Vector3(0f, 0f, z)
            isSelectable = selectable
            view.scene.addChild(this)
        }
        // The near cube is hit first along the ray but is not selectable, so the tap must go past
        // it to the far one.
        box("near", -2f, false)
        val far = box("far", -4f, true)
        fun tap(): Boolean {
            val now = SystemClock.uptimeMillis()
            // The event is recycled after dispatch; the returned value is whether the tap was
            // handled.
            return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50f, 50f, 0).let { e -> view.dispatchTouchEvent(e).also { e.recycle() } }
        }
        assertTrue(tap())
        assertEquals(listOf("far"), touched)
        far.isSelectable = false
        // dispatchTouchEvent now returns false, and touched still holds only the earlier far.
        assertFalse(tap())
        assertEquals(listOf("far"), touched)
    }
}
