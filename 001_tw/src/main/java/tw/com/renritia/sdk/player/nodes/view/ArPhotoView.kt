/*
 * Shows one bitmap inside a LinearLayout, loaded asynchronously through Glide from a Uri or a
 * resource id and then sized by one of two layout rules. Each load method builds a Glide bitmap
 * request whose CustomTarget callback hands the decoded bitmap to setImage, which keeps the aspect
 * ratio and caps the size, or to setImageSquare, which forces a fixed square. Sizing writes into
 * this view's own layout params, so it only takes effect once the view has params, usually after
 * it is added to a parent. The image view is created in init and shared by every later call, while
 * the text view only changes through setText.
 */
package tw.com.renritia.sdk.player.nodes.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import tw.com.renritia.sdk.player.R

/**
 * Every constructor funnels into init, so the image child exists before any setter or load method
 * can run.
 */
class ArPhotoView : LinearLayout {
    private lateinit var mContext: Context

    private var mWidth = 10f
    private var mHeight = 10f
    private var mRadius = 10;

    private var imageView : ImageView? = null
    private var textView : TextView? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        val imageView = ImageView(mContext)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imageView.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        imageView.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        // The loading drawable stays visible until a Glide callback replaces it with the decoded
        // bitmap.
        imageView.setImageResource(R.drawable.ic_pic_loading)
        this.imageView = imageView

        val textView = TextView(mContext)
        textView.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        textView.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        textView.gravity = Gravity.CENTER
        this.textView = textView


        this.addView(this.imageView)
    }

    /**
     * 設定圖片寬度
     */
    fun setImageWidth(width: Float) {
        mWidth = width
    }

    /**
     * 設定圖片高度
     */
    fun setImageHeight(height: Float) {
        mHeight = height
    }

    /**
     * 設定圓角
     */
    fun setCornerRadius(radius: Int) {
        mRadius = radius
    }

    /**
     * 設定圖片URL
     */
    fun setImageUri(uri: Uri) {
        if (imageView == null) return
        // A CustomTarget created without a size asks Glide for the original dimensions, so
        // setImage receives the full-size bitmap and does its own scaling; DiskCacheStrategy.ALL
        // caches both the source data and the decoded result on disk.
        Glide
            .with(mContext)
            .asBitmap()
            .load(uri)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    setImage(resource)
                }

                // Nothing is done when Glide clears the request, so the last bitmap set stays in
                // the image view.
                override fun onLoadCleared(placeholder: Drawable?) {}

            })
    }

    /**
     * Same request as the single-argument setImageUri, but isSquare picks the fixed 500 by 500
     * layout of setImageSquare instead of the ratio-based setImage.
     */
    fun setImageUri(uri: Uri, isSquare: Boolean) {
        if (imageView == null) return
        Glide
            .with(mContext)
            .asBitmap()
            .load(uri)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    if(isSquare){
                        setImageSquare(resource)
                    }else{
                        setImage(resource)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

            })
    }

    /**
     * 設定圖片資源
     */
    fun setImageResource(resId: Int?) {
        if (imageView == null) return
        // Resource ids go through the same cached Glide bitmap path, so they end up with the same
        // sizing as Uri loads.
        Glide
            .with(mContext)
            .asBitmap()
            .load(resId)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    setImage(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

            })
    }

    /**
     * The long side becomes the short side capped at 500 px, and the short side shrinks by the
     * same ratio, keeping the aspect. Example: 2000x1000 gives factor 500/1000 = 0.5 and ratio
     * (1000/2000)*0.5 = 0.25, so 500x250; 400x200 gives factor 1 and ratio 0.5, so 200x100;
     * 1000x2000 takes the else branch and becomes 250x500.
     */
    internal fun setImage(bitmap: Bitmap) {
        var imgWidth = bitmap.width.toFloat()
        var imgHeight = bitmap.height.toFloat()
        val ratio =
            // 以短邊與 500 比對求出縮放比例
            if (imgWidth > imgHeight) {
                // 500 / imgHeight divides an Int by a Float, so the factor is a fractional Float
                // rather than the result of integer division.
                val factor = (if (imgHeight > 500) (500 / imgHeight) else 1).toFloat()
                (imgHeight / imgWidth) * factor
            } else {
                // Square bitmaps also land in this branch: 800x800 gives factor 0.625 and ratio
                // 0.625, so 500x500.
                val factor = (if (imgWidth > 500) (500 / imgWidth) else 1).toFloat()
                (imgWidth / imgHeight) * factor
            }

        imgWidth *= ratio
        imgHeight *= ratio

        imageView?.setImageBitmap(bitmap)
        // FIT_CENTER scales the bitmap to fit inside the image view while keeping its aspect,
        // leaving any spare space empty.
        imageView?.scaleType = ImageView.ScaleType.FIT_CENTER
        // Writes into this view's existing layout params in place, truncating fractions (333.3
        // becomes 333); if the view has no params yet, the ?. skips both lines and the computed
        // size is not applied.
        layoutParams?.width = imgWidth.toInt()
        layoutParams?.height = imgHeight.toInt()
    }

    /**
     * Reassigns the params through the setter so the view requests a new layout; a view without
     * params is left untouched.
     */
    private fun setHeight(mView: View, mHeight: Int) {
        val mParams = mView.layoutParams
        if (mParams != null) {
            mParams.height = mHeight
            mView.layoutParams = mParams
        }
    }

    private fun setWidth(mView: View, mWidth: Int) {
        val mParams = mView.layoutParams
        if (mParams != null) {
            mParams.width = mWidth
            mView.layoutParams = mParams
        }
    }

    /**
     * Fixes both the image view and this view at 500 by 500 px whatever the bitmap size, and
     * FIT_XY stretches the bitmap to fill that square, so non-square images change aspect.
     */
    internal fun setImageSquare(bitmap: Bitmap) {
        val transWidth = 500.0f
        val transHeight = 500.0f

        imageView?.setImageBitmap(bitmap)
        imageView?.let { setWidth(it, transWidth.toInt()) }
        imageView?.let { setHeight(it, transHeight.toInt()) }
        imageView?.scaleType = ImageView.ScaleType.FIT_XY
        layoutParams?.width = transWidth.toInt()
        layoutParams?.height = transHeight.toInt()
    }

    /**
     * Holds only until the next setImage or setImageSquare call, since each of them sets its own
     * scale type.
     */
    fun setScaleType(type: ImageView.ScaleType) {
        imageView?.scaleType = type
    }

    fun setText(text: String) {
        textView?.text = text
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Asks Glide to clear requests associated with the image view when this view leaves the
        // window; the !! relies on init having always created it.
        Glide.with(mContext).clear(imageView!!)
        // Logged at error level on every detach.
        Log.e("ArPhotoView", "onDetachedFromWindow")
    }
}
