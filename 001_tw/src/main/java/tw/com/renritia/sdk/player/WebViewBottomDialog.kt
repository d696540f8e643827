/*
 * Shows a web page inside a bottom sheet dialog that covers 90% of the screen height, with a title
 * bar holding a close button, then a gray divider and a thin progress bar, above a WebView.
 * Construction builds these views and attaches a BottomSheetBehavior whose callback ties the
 * sheet's state to the page's scroll position. While the page is scrolled down, a drag snaps the
 * sheet back to expanded instead of moving it. Collapsing turns into hiding and hiding dismisses
 * the dialog, so the sheet never rests collapsed. Only http(s) links load in the page; intent
 * links follow their fallback URL when they carry one.
 */
package tw.com.renritia.sdk.player

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.net.URISyntaxException

import kotlin.math.roundToInt

/**
 * urlStr is a var because an address ending in .pdf is rewritten before it is loaded.
 */
class WebViewBottomDialog(
    context: Context,
    private var urlStr: String
) : BottomSheetDialog(context, R.style.BottomSheetDialog) {

    private lateinit var webView: ObservableWebView
    private lateinit var imgCollapse: ImageView
    private lateinit var progressLoading: ProgressBar

    private val mContext: Context = context
    private var mDialogBehavior: BottomSheetBehavior<View>? = null
    /**
     * Last vertical scroll offset reported by the WebView; zero means the page is at its top, the
     * only case in which a drag may move the sheet.
     */
    private var mCurrentWebViewScrollY = 0

    /**
     * Drives the progress bar from page loading; the bar is hidden only at exactly 100 and shown
     * again for any lower value, as when a new page starts.
     */
    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressLoading.progress = newProgress
            if (newProgress == 100) {
                progressLoading.visibility = View.GONE
            } else {
                progressLoading.visibility = View.VISIBLE
            }
        }
    }

    private val webViewClient = object : WebViewClient() {
        // Returning true cancels the navigation and false lets the WebView load it. An intent URL
        // with a browser_fallback_url extra loads that extra and cancels the original. One without
        // it falls through and is cancelled, since it starts with neither http nor https. A
        // malformed one is logged and cancelled.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // With a null request this yields the string "null", which matches no prefix and is
            // cancelled.
            val url = request?.url.toString()
            if (url.startsWith("intent://")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.getStringExtra("browser_fallback_url")?.let {
                        view?.loadUrl(it)
                        return true
                    }
                } catch (e: URISyntaxException) {
                    Log.e("LiGPlayerSDK", "webURLError: $e")
                    return true
                }
            }

            // The "http" prefix alone already covers "https".
            if (url.startsWith("https") || url.startsWith("http"))
                return false

            return true
        }
    }

    /**
     * Runs at construction, so the lateinit views exist before the clients' callbacks can fire or
     * show is called.
     */
    init {
        init()
    }

    fun init() {
        window?.attributes?.windowAnimations = R.style.BottomSheetDialogAnimation
        val contentView = LinearLayout(mContext).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Example: a 2400 px high window gives a 2160 px content height.
        val screenHeight = (getScreenHeight() * 0.9f).toInt()
        setContentView(contentView, LinearLayout.LayoutParams(-1, screenHeight))

        initTitleBar(contentView)
        initWebView(contentView)

        // Set to the full system display height, which is taller than the 90% container set above.
        webView.minimumHeight = Resources.getSystem().displayMetrics.heightPixels

        (contentView.parent as View).run {
            // The content view's parent is the sheet container that BottomSheetDialog wraps around
            // it, so the behavior is read from that view.
            mDialogBehavior = BottomSheetBehavior.from(this).apply {
                peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
                addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // Snaps back to expanded so that, while the page is away from its top,
                            // the gesture scrolls the page rather than pulling the sheet down.
                            if (mCurrentWebViewScrollY > 0) {
                                mDialogBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                            }
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            // Collapsed is not kept as a resting state: it moves on to hidden,
                            // which the next branch turns into dismiss.
                            mDialogBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                        } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismiss()
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Opens fully expanded, so the collapsed peek height is never shown first.
        mDialogBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun show() {
        super.show()
        // 0 means no dimming
        window?.setDimAmount(0f)
    }

    private fun initTitleBar(parentView: LinearLayout) {
        val constraintLayout = ConstraintLayout(mContext).apply {
            setBackgroundResource(R.drawable.bg_button_sheet_dialog_title)
        }
        parentView.addView(constraintLayout, LinearLayout.LayoutParams(-1, -2))

        imgCollapse = ImageView(mContext).apply {
            setImageResource(R.drawable.ic_close)
            setOnClickListener {
                // Goes through the state callback, which dismisses the dialog once the sheet
                // reaches hidden.
                mDialogBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }

        // Example: 36 dp at density 3.0 is 108 px.
        val imgCollapseSize = dpToPx(36)
        val imgCollapseLP = ConstraintLayout.LayoutParams(
            imgCollapseSize,
            imgCollapseSize
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            marginStart = dpToPx(6)
            topMargin = dpToPx(8)
            bottomMargin = dpToPx(2)
        }
        constraintLayout.addView(imgCollapse, imgCollapseLP)

        val imgDivider = ImageView(mContext).apply {
            setBackgroundColor(Color.GRAY)
        }
        val imgDividerSize = dpToPx(1)
        parentView.addView(imgDivider, LinearLayout.LayoutParams(-1, imgDividerSize))

        // The horizontal style makes a determinate bar that shows the 0–100 values from
        // onProgressChanged.
        progressLoading = ProgressBar(
            mContext,
            null,
            android.R.attr.progressBarStyleHorizontal
        )

        val progressLoadingSize = dpToPx(1)
        parentView.addView(progressLoading, LinearLayout.LayoutParams(-1, progressLoadingSize))
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(parentView: LinearLayout) {
        webView = ObservableWebView(mContext).apply {
            settings.apply {
                builtInZoomControls = true
                setSupportZoom(true)
                useWideViewPort = true
                loadWithOverviewMode = true
                javaScriptEnabled = true
                domStorageEnabled = true
            }

            webChromeClient = this@WebViewBottomDialog.webChromeClient
            webViewClient = this@WebViewBottomDialog.webViewClient

            // Only a lowercase .pdf suffix matches; the address is appended as is to the viewer's
            // url parameter.
            if (urlStr.endsWith(".pdf"))
                urlStr = "https://docs.google.com/viewer?url=$urlStr"

            // Both clients are set before this call, so the first load is already filtered and its
            // progress tracked.
            loadUrl(urlStr)
            // Keeps mCurrentWebViewScrollY current for the drag check in the sheet callback.
            onScrollChangedCallback = ObservableWebView.OnScrollChangeListener { _, currentVerticalScroll, _, _ ->
                mCurrentWebViewScrollY = currentVerticalScroll
            }
        }
        // Fills the space left below the title bar, divider and progress bar.
        parentView.addView(webView, LinearLayout.LayoutParams(-1, -1))
    }

    private fun loadUrlLocalMethod(webView: WebView?, url: String?) {
        if (url == null) return
        Thread {
            webView?.loadUrl(url)
        }
    }

    /**
     * Example: 6 dp at density 2.75 is 16.5, which rounds to 17 px.
     */
    private fun dpToPx(dps: Int): Int {
        val density = mContext.resources.displayMetrics.density
        return (dps * density).roundToInt()
    }

    /**
     * Height in pixels, taken from the current window bounds on API 30 and later and from the
     * default display's metrics before that.
     */
    private fun getScreenHeight(): Int {
        val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val height: Int

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            height = windowMetrics.bounds.height()
        } else {
            val metric = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metric)
            height = metric.heightPixels
        }
        return height
    }
}
