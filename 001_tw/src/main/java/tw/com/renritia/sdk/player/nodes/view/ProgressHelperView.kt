/*
 * Builds and shows a floating loading panel in a PopupWindow, stacking a header label, a
 * horizontal percentage bar, a message line and a hidden spinner vertically. showDialog creates
 * the whole view tree once and keeps its children in the public fields, which setProgress,
 * changeText and showLottieLoading then update. While a popup exists, further showDialog calls do
 * nothing, even with a new message. dismissDialog hides the popup and drops it so the next
 * showDialog builds fresh views, and until then the fields still point at the old children.
 */
package tw.com.renritia.sdk.player.nodes.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import tw.com.renritia.sdk.player.R

class ProgressHelperView {
    var popupWindow:PopupWindow? = null
    var tvText:TextView? = null
    var loadText:TextView? = null

    var progressBar:ProgressBar? = null //進度條
    var loadingView:ProgressBar? = null //載入中圖示
    var ll:LinearLayout? = null

    /**
     * 顯示進度條視窗 代入context 和 內容文字
     * @param context 上下文
     * @param message 顯示訊息
     */
    fun showDialog(context: Context, message: String?) {
        // This guard makes showDialog idempotent: only the first call after construction or after
        // dismissDialog builds anything.
        if (popupWindow == null) {
            val llPadding = 30
            // 20 dp converted to pixels, for example 40 px at density 2.0; llPadding and the other
            // bare numbers below are raw pixels, not dp.
            val margin: Int = (20 * context.resources.displayMetrics.density).toInt()
            val rootContainer = LinearLayout(context)
            val rootParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            rootContainer.layoutParams = rootParams
            // No bottom padding, so the panel sits flush against the bottom edge of the popup
            // content.
            rootContainer.setPadding(margin, margin, margin, 0)
            rootContainer.orientation = LinearLayout.VERTICAL
            ll = LinearLayout(context)
            var llInternalParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            ll!!.orientation = LinearLayout.VERTICAL
            ll!!.setPadding(llPadding, llPadding, llPadding, llPadding)
            ll!!.gravity = Gravity.CENTER
            ll!!.layoutParams = llInternalParam
            ll!!.setBackgroundResource(R.drawable.loading_backgroud)

            var childParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            childParam.gravity = Gravity.CENTER
            // The bottom margin separates the header label from the progress bar.
            childParam.bottomMargin = 15
            loadText = TextView(context)
            loadText!!.text = "Loading..."
            loadText!!.setTextColor(Color.parseColor("#FFFFFF"))
            loadText!!.textSize = 20f
            loadText!!.layoutParams = childParam
            loadText!!.gravity = Gravity.CENTER_HORIZONTAL
            ll!!.addView(loadText)

            // A fresh params object is created so the bar does not share the header's bottom
            // margin.
            childParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            childParam.gravity = Gravity.CENTER
            // Horizontal determinate style with the default max of 100, so setProgress takes a
            // percentage.
            progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            progressBar!!.isIndeterminate = false
            progressBar!!.setPadding(0, 0, 0, 10)
            progressBar!!.layoutParams = childParam
            progressBar!!.progressDrawable = ContextCompat.getDrawable(context, R.drawable.loading_prograss)
            ll!!.addView(progressBar)

            childParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            childParam.gravity = Gravity.CENTER
            tvText = TextView(context)
            tvText!!.text = message
            tvText!!.setTextColor(Color.parseColor("#89FFF6"))
            tvText!!.textSize = 20f
            tvText!!.layoutParams = childParam
            tvText!!.gravity = Gravity.CENTER_HORIZONTAL
            ll!!.addView(tvText)

            // The spinner is a fixed 80x80 px and starts GONE; showLottieLoading is what reveals
            // it.
            childParam = LinearLayout.LayoutParams(80, 80)
            childParam.gravity = Gravity.CENTER
            loadingView = ProgressBar(context, null)
            loadingView!!.isIndeterminate = true
            loadingView!!.visibility = View.GONE
            loadingView!!.layoutParams = childParam
            loadingView!!.setPadding(0, 10, 0, 0)
            ll!!.addView(loadingView)

            rootContainer.addView(ll)
            popupWindow =
                PopupWindow(rootContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            // Not focusable, so the underlying window keeps key input while the panel is shown.
            popupWindow!!.isFocusable = false
            popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val activity: Activity? = if (context is Activity) context else null
            // Without an Activity behind the context (wrappers such as a ContextThemeWrapper are
            // unwrapped) there is no window to show the popup in, so it is built but not shown.
            if (generateSequence(context) { (it as? ContextWrapper)?.baseContext }.none { it is Activity }) return
            // When the context is an Activity with a window, the popup is anchored to its decor
            // root at top centre; apply returns that root, so the run branch only runs when a step
            // of the chain is null, and it then anchors to ll instead, which a wrapped Activity's
            // window manager places in that Activity's window.
            activity?.window?.decorView?.rootView
                ?.apply { popupWindow!!.showAtLocation(this, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0) }
                ?: kotlin.run { popupWindow!!.showAtLocation(ll!!, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0) }
        }
    }

    /**
     * 動態設定進度條%數
     */
    fun setProgress(progress: Int) {
        // With animate set to true the bar moves smoothly to the new value; before the first
        // showDialog the field is null and nothing happens.
        progressBar?.setProgress(progress, true)
    }

    /**
     * 動態改變訊息
     */
    fun changeText(message: String) {
        // After dismissDialog this still updates the old, hidden text view until showDialog
        // rebuilds the panel.
        tvText?.text = message
    }

    /**
     * 顯示載入圖示
     */
    fun showLottieLoading() {
        // Switches the panel to its final phase by hiding the message and bar, replacing the
        // header text and showing the spinner; nothing here reverts it, and only a rebuild after
        // dismissDialog restores the original layout.
        tvText?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        loadText?.text = "即將完成..."
        loadingView?.visibility = View.VISIBLE
        loadingView?.isIndeterminate = true
    }

    /**
     * 回答進度條現在是否顯示
     */
    fun isDialogVisible() : Boolean{
        // False when no popup has been built yet or after dismissDialog.
        return popupWindow?.isShowing ?: false
    }

    /**
     * 關閉進度條
     */
    fun dismissDialog() {
        // Stops the spinner animation before the popup is dismissed.
        loadingView?.isIndeterminate = false
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) popupWindow!!.dismiss()
        }
        // Cleared even when the popup was not showing, so the next showDialog always rebuilds the
        // whole panel.
        popupWindow = null
    }

}
