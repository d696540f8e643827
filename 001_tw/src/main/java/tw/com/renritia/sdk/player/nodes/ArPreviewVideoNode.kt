/*
 * Builds an AR node that shows a flat preview image first and swaps it for a video when the image
 * is tapped. Both children are created in init and parented to this node. The video child starts
 * disabled. The image's click handler turns it on and starts playback. release frees both children
 * before the base node.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context

import tw.com.renritia.sdk.player.model.ArModelEnum
import tw.com.renritia.sdk.player.model.ArObject
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.model.arObject.ArModel
import tw.com.renritia.sdk.player.model.arObject.Location
import tw.com.renritia.sdk.player.model.arObject.Zoom
import tw.com.renritia.sdk.player.model.arObject.arModel.ModelFields
import tw.com.renritia.sdk.player.model.arObject.arModel.Texture

/**
 * 有影片的模型(預覽影片圖片+影片)
 */
class ArPreviewVideoNode(context: Context, arObject: ArObjectModel) : ArBaseNode(context, arObject) {

    /// 預覽圖片
    private lateinit var previewImageNode: ArPlaneNode

    /// 影片模型
    internal lateinit var videoNode: ArVideoNode

    init {
        // 設定主要影片模型，預設隱藏
        // The child sits at this node's origin, leaves the events to this node and does not play
        // before the tap.
        videoNode = ArVideoNode(context, ArObjectModel(arObject.arObject.copy(location = Location(), zoom = Zoom(), events = null,
            model = arObject.arObject.model?.run { copy(fields = fields.copy(isPlay = false)) }))).apply {
            // The video stays hidden until the preview is tapped.
            isEnabled = false
            setParent(this@ArPreviewVideoNode)
        }

        // 以 preview url 建立預覽圖片的平面模型
        val previewImage = ArObjectModel(
            ArObject(
                0,
                "previewImage",
                Location(0f, 0f, 0f, 0f, 0f, 0f),
                Zoom(1f, 1f, 1f),
                ArModel(
                    ArModelEnum.PLANE.type,
                    ModelFields(),
                    Texture(url = arObject.previewUrl())
                )
            )
        )

        // 點擊預覽圖片後隱藏預覽圖片，顯示並播放影片
        previewImageNode = ArPlaneNode(context, previewImage).apply {
            setParent(this@ArPreviewVideoNode)
            onClickListener = {
                // Hides the preview image before the video is enabled and started.
                isEnabled = false
                videoNode.isEnabled = true
                videoNode.videoStart()
            }
        }
    }

    override fun release() {
        // Children are released before super.release().
        videoNode.release()
        previewImageNode.release()
        super.release()
    }
}
