/*
 * Builds a Sceneform panel from a recommendation layout and fills it with up to three streaming
 * rooms, related links and destinations taken from a bot response. The constructor starts an
 * asynchronous build of the panel. When the build completes, addNodeToScene sets the node's
 * renderable and binds the panel's views into lateinit fields. updateWithQuestionResponse then
 * reads those fields on the main thread. It loads thumbnails with Glide, sets descriptions and
 * attaches click handlers that switch scenes, open a web dialog or start navigation, so it must
 * only run after the build has finished.
 */
package tw.com.renritia.sdk.player.nodes

import android.content.Context
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.ar.sceneform.rendering.ViewRenderable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.R
import tw.com.renritia.sdk.player.WebViewBottomDialog
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.feature.Navigator
import tw.com.renritia.sdk.player.model.ArObjectModel
import tw.com.renritia.sdk.player.model.BotResponse

class ArRecommendNode(
    context: Context,
    arObject: ArObjectModel
) : ArBaseNode(context, arObject){
    /**
     * Views of the panel, assigned only in addNodeToScene. Reading any of them before the build
     * completes throws UninitializedPropertyAccessException. Each group has three slots, matching
     * indexes 0, 1 and 2 of the corresponding recommendation list.
     */
    private lateinit var dashboardLayoutBg: ConstraintLayout
    private lateinit var imbLive: ImageButton
    private lateinit var imbLive2: ImageButton
    private lateinit var imbLive3: ImageButton
    private lateinit var tvNav2: TextView
    private lateinit var tvNav3: TextView
    private lateinit var imbNav: ImageButton
    private lateinit var imbNav2: ImageButton
    private lateinit var imbNav3: ImageButton
    private lateinit var imbWeb: ImageButton
    private lateinit var imbWeb2: ImageButton
    private lateinit var imbWeb3: ImageButton
    private lateinit var tvLive: TextView
    private lateinit var tvLive2: TextView
    private lateinit var tvLive3: TextView
    private lateinit var tvWeb: TextView
    private lateinit var tvWeb2: TextView
    private lateinit var tvWeb3: TextView
    private lateinit var tvNav: TextView

    init {
        // The build is asynchronous and returns a CompletableFuture, so right after construction
        // the node has neither a renderable nor bound view fields.
        ViewRenderable.builder()
            .setView(context, R.layout.ar_view_recommend)
            .build()
            .thenAccept {
                addNodeToScene(it)
            }
            .exceptionally {
                // On failure only a toast is shown, and returning null completes the exceptional
                // stage. addNodeToScene never runs, so every view field stays unset.
                Toast.makeText(context, "Unable to load renderable", Toast.LENGTH_SHORT).show()
                null
            }
    }
    private fun addNodeToScene(viewRenderable: ViewRenderable) {
        // Assigning the renderable attaches the inflated panel to this node.
        this.renderable = viewRenderable

        dashboardLayoutBg = viewRenderable.view.findViewById(R.id.dashboard_layout)

        imbNav = viewRenderable.view.findViewById(R.id.imb_nav)
        imbNav2 = viewRenderable.view.findViewById(R.id.imb_nav2)
        imbNav3 = viewRenderable.view.findViewById(R.id.imb_nav3)

        imbWeb = viewRenderable.view.findViewById(R.id.imb_web)
        imbWeb2 = viewRenderable.view.findViewById(R.id.imb_web2)
        imbWeb3 = viewRenderable.view.findViewById(R.id.imb_web3)

        imbLive = viewRenderable.view.findViewById(R.id.imb_live)
        imbLive2 = viewRenderable.view.findViewById(R.id.imb_live2)
        imbLive3 = viewRenderable.view.findViewById(R.id.imb_live3)

        tvLive = viewRenderable.view.findViewById(R.id.tv_live)
        tvLive2 = viewRenderable.view.findViewById(R.id.tv_live2)
        tvLive3 = viewRenderable.view.findViewById(R.id.tv_live3)

        tvWeb = viewRenderable.view.findViewById(R.id.tv_web)
        tvWeb2 = viewRenderable.view.findViewById(R.id.tv_web2)
        tvWeb3 = viewRenderable.view.findViewById(R.id.tv_web3)

        tvNav = viewRenderable.view.findViewById(R.id.tv_nav)
        tvNav2 = viewRenderable.view.findViewById(R.id.tv_nav2)
        tvNav3 = viewRenderable.view.findViewById(R.id.tv_nav3)
    }

    /**
     * Lists are read by index with getOrNull, so short lists leave later slots untouched. With two
     * streaming rooms, for example, imbLive and imbLive2 are refilled while imbLive3 keeps its
     * earlier image, text and listener. Items past the third are ignored. If context is null,
     * nothing is updated.
     */
    fun updateWithQuestionResponse(response: BotResponse) {
        val ctx = context ?: return
        // Runs on Dispatchers.Main because it sets view text and listeners. A fresh scope is made
        // on every call, and nothing here cancels it.
        CoroutineScope(Dispatchers.Main).launch {
            val streamingRooms = response.recommendations.streaming_rooms
            val streamingRoom1 = streamingRooms.getOrNull(0)
            streamingRoom1?.let {
                loadImageFromUrl(context, imbLive, it.thumbnail_url)
                tvLive.text = it.description
                // The values are copied into locals because inside setOnClickListener the implicit
                // it refers to the clicked View, not the streaming room.
                val sceneId = it.scene_id
                val repositionToCamera = it.reposition_to_camera
                imbLive.setOnClickListener {
                    // A click replaces the whole scene with the room's scene id.
                    switchScene(sceneId, repositionToCamera)
                }
            }
                val streamingRoom2 = streamingRooms.getOrNull(1)
                streamingRoom2?.let {
                    loadImageFromUrl(context, imbLive2, it.thumbnail_url)
                    tvLive2.text = it.description
                    val sceneId = it.scene_id
                    val repositionToCamera = it.reposition_to_camera
                    imbLive2.setOnClickListener {
                        switchScene(sceneId, repositionToCamera)
                    }
                }
                val streamingRoom3 = streamingRooms.getOrNull(2)
                streamingRoom3?.let {
                    loadImageFromUrl(context, imbLive3, it.thumbnail_url)
                    tvLive3.text = it.description
                    val sceneId = it.scene_id
                    val repositionToCamera = it.reposition_to_camera
                    imbLive3.setOnClickListener {
                        switchScene(sceneId, repositionToCamera)
                    }
                }

            val relatedLinks = response.recommendations.related_links
            val link1 = relatedLinks.getOrNull(0)
            link1?.let {
                loadImageFromUrl(context, imbWeb, it.thumbnail_url)
                tvWeb.text = it.description
                // The URL is copied for the same reason: the listener's it is the clicked View.
                // ctx, captured before launch, is non-null here.
                val url = it.url
                imbWeb.setOnClickListener {
                    WebViewBottomDialog(ctx, url).show()
                }
            }
                val link2 = relatedLinks.getOrNull(1)
                link2?.let {
                    loadImageFromUrl(context, imbWeb2, it.thumbnail_url)
                    tvWeb2.text = it.description
                    val url = it.url
                    imbWeb2.setOnClickListener {
                        WebViewBottomDialog(ctx, url).show()
                    }
                }
                val link3 = relatedLinks.getOrNull(2)
                link3?.let {
                    loadImageFromUrl(context, imbWeb3, it.thumbnail_url)
                    tvWeb3.text = it.description
                    val url = it.url
                    imbWeb3.setOnClickListener {
                        WebViewBottomDialog(ctx, url).show()
                    }
                }

            val destinations = response.recommendations.destinations
            val destination1 = destinations.getOrNull(0)
            destination1?.let {
                loadImageFromUrl(context, imbNav, it.thumbnail_url)
                tvNav.text = it.description
                val name = it.name
                imbNav.setOnClickListener {
                    // Any running navigation is stopped before a new one starts to the destination
                    // name. context is read again at click time; if it is null by then, only the
                    // stop happens.
                    Navigator.stop()
                    context?.let {
                        Navigator.start(it, name)
                    }

                }
            }
                val destination2 = destinations.getOrNull(1)
                destination2?.let {
                    loadImageFromUrl(context, imbNav2, it.thumbnail_url)
                    tvNav2.text = it.description
                    val name = it.name
                    imbNav2.setOnClickListener {
                        Navigator.stop()
                        context?.let {
                            Navigator.start(it, name)
                        }
                    }
                }
                val destination3 = destinations.getOrNull(2)
                destination3?.let {
                    loadImageFromUrl(context, imbNav3, it.thumbnail_url)
                    tvNav3.text = it.description
                    val name = it.name
                    imbNav3.setOnClickListener {
                        Navigator.stop()
                        context?.let {
                            Navigator.start(it, name)
                        }
                    }
                }

        }
    }

    /**
     * The order is fixed: the optional sceneWillReplace callback fires first, then switchToScene
     * unloads the current scene and loads the new one by id. Repositioning toward the camera comes
     * last, only when the item asked for it.
     */
    private fun switchScene(sceneId: Int, repositionToCamera: Boolean){
        SceneFormContext.sharedInstance.sceneWillReplace?.invoke()
        SceneFormContext.sharedInstance.switchToScene(sceneId)
        if(repositionToCamera)
            SceneFormContext.sharedInstance.repositionSceneToCamera()
    }

    /**
     * Loads into the button with a cross-fade, with the request tied to the given context through
     * Glide.with. A null context skips the load entirely, so the button keeps its previous image.
     */
    private fun loadImageFromUrl(context: Context?, imageView: ImageButton, imageUrl: String?) {
        context?.let {
            Glide.with(it)
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        }
    }
}
