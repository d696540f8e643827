/*
 * Extends WebView so that outside code can observe scrolling. Each scroll change is handled by
 * WebView as usual and then forwarded, with the same four offsets, to the single listener held in
 * onScrollChangedCallback. The constructors only pass through to WebView's, so the view can be
 * built in code or inflated from layout XML.
 */
package tw.com.renritia.sdk.player

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The ObservableWebView object extends WebView and adds an onscrollchanged observer
 */
class ObservableWebView : WebView {

    fun interface OnScrollChangeListener {
        /**
         * @param currentHorizontalScroll The current horizontal scroll offset.
         * @param currentVerticalScroll The current vertical scroll offset.
         * @param oldHorizontalScroll Previous horizontal scroll origin.
         * @param oldVerticalScroll Previous vertical scroll origin.
         */
        fun onScrollChanged(currentHorizontalScroll: Int, currentVerticalScroll: Int, oldHorizontalScroll: Int, oldVerticalScroll: Int)
    }

    /**
     * This is null by default, and then scrolling is handled only by WebView. Assigning a listener
     * replaces any earlier one.
     */
    var onScrollChangedCallback: OnScrollChangeListener? = null

    /**
     * @param context The Context the view is running in.
     */
    constructor(context: Context): super(context)

    /**
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    /**
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
     *                  Can be 0 to not look for defaults.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)

    /**
     * For example, scrolling down 50 pixels from the top reports (0, 50, 0, 0).
     */
    override fun onScrollChanged(currentHorizontalScroll: Int, currentVerticalScroll: Int, oldHorizontalScroll: Int, oldVerticalScroll: Int) {
        // super runs first, so WebView's own scroll handling has finished before the listener sees
        // the new offsets.
        super.onScrollChanged(currentHorizontalScroll, currentVerticalScroll, oldHorizontalScroll, oldVerticalScroll)
        onScrollChangedCallback?.onScrollChanged(currentHorizontalScroll, currentVerticalScroll, oldHorizontalScroll, oldVerticalScroll)
    }

}
