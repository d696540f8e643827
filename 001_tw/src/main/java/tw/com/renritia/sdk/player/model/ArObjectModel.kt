/*
 * Wraps one ArObject record and reads its location, zoom, model fields, texture data and events.
 * Each getter supplies a fixed default whenever the model, its fields or the value is absent.
 * buildARNode then picks a scene node class from the model type and passes this wrapper to it, so
 * that node can read the same getters. The node property has no value until buildARNode has run.
 * Identity comes from the object's id alone, which keeps equality and hashing stable across
 * clones.
 */
package tw.com.renritia.sdk.player.model

import android.content.Context
import android.util.Log

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

import tw.com.renritia.sdk.player.nodes.Ar360BallNode
import tw.com.renritia.sdk.player.nodes.ArBallNode
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.ArCylinderNode
import tw.com.renritia.sdk.player.nodes.ArDashboardNode
import tw.com.renritia.sdk.player.nodes.ArFloorNode
import tw.com.renritia.sdk.player.nodes.ArModelNode
import tw.com.renritia.sdk.player.nodes.ArPlaneNode
import tw.com.renritia.sdk.player.nodes.ArPlaneWithSizeNode
import tw.com.renritia.sdk.player.nodes.ArPreviewVideoNode
import tw.com.renritia.sdk.player.nodes.ArRecommendNode
import tw.com.renritia.sdk.player.nodes.ArSnowNode
import tw.com.renritia.sdk.player.nodes.ArSpherePolyhedron2Node
import tw.com.renritia.sdk.player.nodes.ArSpherePolyhedronNode
import tw.com.renritia.sdk.player.nodes.ArStreamingVideoNode
import tw.com.renritia.sdk.player.nodes.ArVideoNode

class ArObjectModel(
        val arObject: ArObject,
) : Cloneable {

    /**
     * This is lateinit and assigned only inside buildARNode, so reading it before that call has
     * finished throws UninitializedPropertyAccessException.
     */
    lateinit var node: ArBaseNode
    /**
     * The id and name are read once, at construction, so later changes to arObject do not reach
     * them. The id also drives hashCode and equals.
     */
    val id = arObject.id
    val name = arObject.name

    /**
     * Every ArEventModel built by events() and subEvents() receives this same ArEventManager
     * reference.
     */
    private val arEventManager = ArEventManager

    /**
     * Used only as the fallback in visibleDistance() when the model fields give no distance.
     */
    private val maxVisibleDistance = 20f
    var textureAutoLoading: Boolean = true
    var editing = false
    /**
     * Stays null until events() is called. After that it holds the list from the most recent call.
     */
    var eventList: ArrayList<ArEventModel>? = null

    private fun modelType(): ArModelEnum {
        // A missing model, a missing type, or an int that fromInt cannot map all resolve to
        // UNKNOWN. That UNKNOWN value then falls into the else branch of buildARNode.
        return ArModelEnum.fromInt(arObject.model?.type) ?: ArModelEnum.UNKNOWN
    }

    fun position(): Vector3 {
        return arObject.location.getPosition()
    }

    fun rotation(): Quaternion {
        return arObject.location.getRotationQuaternion()
    }

    fun scale(): Vector3 {
        return arObject.zoom.getZoomV3()
    }

    fun visibleDistance(): Float {
        // Falls back to 20 when there is no model, no fields or no stored distance.
        return arObject.model?.fields?.visibleDistance ?: maxVisibleDistance
    }

    fun occluded(): Boolean {
        return arObject.model?.fields?.isOcclusion ?: false
    }

    fun doubleSided(): Boolean {
        // The defaults of true here and in autoPlay and loopPlay differ from the other boolean
        // getters, which fall back to false.
        return arObject.model?.fields?.isDoubleSided ?: true
    }

    fun autoPlay(): Boolean {
        return arObject.model?.fields?.isPlay ?: true
    }

    fun loopPlay(): Boolean {
        return arObject.model?.fields?.isLoopPlay ?: true
    }

    fun allowPinch(): Boolean {
        return arObject.model?.fields?.isAllowPinch ?: false
    }

    fun allowRotate(): Boolean {
        return arObject.model?.fields?.isAllowRotate ?: false
    }

    fun hidden(): Boolean {
        return arObject.model?.fields?.isHidden ?: false
    }

    fun hueAngle(): Float? {
        // Unlike hueRange and saturation, this getter has no default, so callers must handle null.
        return arObject.model?.fields?.hueAngle
    }

    fun hueRange(): Float {
        return arObject.model?.fields?.hueRange ?: 10f
    }

    fun saturation(): Float {
        return arObject.model?.fields?.saturation ?: 0.5f
    }

    fun alwaysVisible(): Boolean {
        // Reads the isIgnore field, so a true value there makes this return true.
        return arObject.model?.fields?.isIgnore ?: false
    }

    fun transparency(): Float {
        // Read straight off arObject rather than from the model fields, so it has no null
        // fallback.
        return arObject.transparency
    }

    fun faceMe(): Boolean {
        return arObject.model?.fields?.faceMe ?: false
    }

    fun textureUrl(): String? {

        return arObject.model?.texture?.url
    }

    fun streamingSourceUrl(): String? {
        return arObject.model?.fields?.streamingSourceUrl
    }

    fun androidTextureUrl(): String? {
        // Comes from getAndroidTexture, which is a different source from textureUrl's getTexture,
        // so the two values can differ.
        return arObject.model?.androidTexture?.url
    }

    fun radius(): Float {
        return arObject.model?.fields?.radius ?: 1f
    }

    fun height(): Float {
        return arObject.model?.fields?.height ?: 1f
    }

    fun width(): Float {
        return arObject.model?.fields?.width ?: 1f
    }

    fun aspectRatio(): Boolean {
        // Returns the isSizeScaleLock field, with false when it is absent.
        return arObject.model?.fields?.isSizeScaleLock ?: false
    }

    fun startFrame(): Float {
        return arObject.model?.fields?.startFrame ?: 0f
    }

    fun endFrame(): Float {
        return arObject.model?.fields?.endFrame ?: 0f
    }

    fun fps(): Float {
        return arObject.model?.fields?.fps ?: 0f
    }

    fun multiplyNumber(): Int {
        return arObject.model?.fields?.multiplyNumber ?: 0
    }

    fun multiplyRange(): Float {
        return arObject.model?.fields?.multiplyRange ?: 0f
    }

    fun multiplyRadius(): Float {
        return arObject.model?.fields?.multiplyRadius ?: 0f
    }

    fun multiplyIsZeroY(): Boolean {
        return arObject.model?.fields?.multiplyIsZeroY ?: false
    }

    fun floorCount(): Int {
        // With no fields this gives 1 floor of height 1 with a 0.5 gap.
        return arObject.model?.fields?.floorCount ?: 1
    }

    fun floorHeight(): Float {
        return arObject.model?.fields?.floorHeight ?: 1f
    }

    fun floorGap(): Float {
        return arObject.model?.fields?.floorGap ?: 0.5f
    }

    fun faceCount(): Int {
        // With no fields this gives 6 faces of width 1 with a 0.5 gap.
        return arObject.model?.fields?.faceCount ?: 6
    }

    fun faceGap(): Float {
        return arObject.model?.fields?.faceGap ?: 0.5f
    }

    fun faceWidth(): Float {
        return arObject.model?.fields?.faceWidth ?: 1f
    }

    fun speed(): Float {
        return arObject.model?.fields?.speed ?: 10f
    }

    fun animationSpeed(): Float {
        return arObject.model?.fields?.animationSpeed ?: 1f
    }

    fun floorAngles(): ArrayList<Float> {
        // When the value is absent, a new empty list is returned on each call. Adding to it
        // changes nothing in arObject. The same holds for faceGapList and textureSets.
        return arObject.model?.fields?.floorAngles ?: ArrayList()
    }

    fun faceGapList(): ArrayList<Float> {
        return arObject.model?.fields?.faceGapList ?: ArrayList()
    }

    fun textureSets(): ArrayList<String> {
        return arObject.model?.texture?.photos ?: ArrayList()
    }

    fun previewUrl(): String? {
        return arObject.model?.fields?.previewUrl
    }

    fun particleBirthRate(): Float {
        // The defaults are a rate of 100 ± 50, a life span of 10 ± 3 and a velocity of 0.5 ± 0.25.
        return arObject.model?.fields?.particleBirthRate ?: 100f
    }

    fun particleBirthRateVariation(): Float {
        return arObject.model?.fields?.particleBirthRateVariation ?: 50f
    }

    fun particleLifeSpan(): Float {
        return arObject.model?.fields?.particleLifeSpan ?: 10f
    }

    fun particleLifeSpanVariation(): Float {
        return arObject.model?.fields?.particleLifeSpanVariation ?: 3f
    }

    fun particleVelocity(): Float {
        return arObject.model?.fields?.particleVelocity ?: 0.5f
    }

    fun particleVelocityVariation(): Float {
        return arObject.model?.fields?.particleVelocityVariation ?: 0.25f
    }

    fun resourceUrl(): String? {
        return arObject.model?.fields?.resourceUrl
    }

    fun interval(): Double? {
        return arObject.model?.fields?.interval
    }

    fun direction(): Int? {
        return arObject.model?.fields?.direction
    }

    fun farmlandId(): String? {
        return arObject.model?.fields?.farmlandId
    }

    fun cred(): String? {
        return arObject.model?.fields?.cred
    }

    fun children(): List<ArObject> {
        return arObject.children
    }

    fun events(): List<ArEventModel> {
        val eventsList = ArrayList<ArEventModel>()
        // The new list is stored before it is filled, so every call replaces eventList and builds
        // fresh ArEventModel instances. Callers holding an older list keep the older instances.
        eventList = eventsList
        val events = arObject.events
        events?.forEach {
            eventsList.add(ArEventModel(it, arEventManager))
        }
        return eventsList
    }

    fun subEvents(): Map<String, List<ArEventModel>> {
        // A null sub-event map yields an empty map and does not raise an error.
        val subEvents = arObject.subEvents ?: return emptyMap()
        val result = mutableMapOf<String, List<ArEventModel>>()
        subEvents.forEach { (nodeName, events) ->
            val list = ArrayList<ArEventModel>()
            // A null event list for a node name still produces an entry, mapped to an empty list.
            events?.forEach {
                list.add(ArEventModel(it, arEventManager))
            }
            result[nodeName] = list
        }
        return result
    }

    override fun hashCode(): Int {
        // The id serves directly as the hash, which matches equals: two models with id 7 collide
        // and compare equal even if their other fields differ.
        return id
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class equality is required, so a subclass instance never equals an ArObjectModel
        // even with the same id.
        if (javaClass != other?.javaClass) return false
        other as ArObjectModel
        if (id != other.id) return false
        return true
    }

    public override fun clone(): ArObjectModel {
        // The result wraps arObject.clone(), and its node is unset until buildARNode runs on it.
        // textureAutoLoading, editing and eventList go back to their initial values.
        return ArObjectModel(arObject.clone())
    }

    // Creates the node for this object's model type on the main thread
    suspend fun buildARNode(context: Context): Boolean {
        // The type is resolved before the switch to the main thread, so only node construction
        // runs there.
        val modelType = modelType()
        return MainScope().run {
            // Nodes are created on Dispatchers.Main. The caller can therefore run on any
            // dispatcher, but it suspends until construction has finished.
            withContext(Dispatchers.Main) {
                // Each node constructor receives this wrapper, so the node reads its settings
                // through the getters above.
                node = when (modelType) {
                    ArModelEnum.PLANE -> ArPlaneNode(context, this@ArObjectModel)
                    ArModelEnum.BALL -> ArBallNode(context, this@ArObjectModel)
                    ArModelEnum.CYLINDER -> ArCylinderNode(context, this@ArObjectModel)
                    ArModelEnum.PLANE_WITH_SIZE -> ArPlaneWithSizeNode(context, this@ArObjectModel)
                    ArModelEnum.MODEL -> ArModelNode(context, this@ArObjectModel)
                    ArModelEnum.VIDEO -> ArVideoNode(context, this@ArObjectModel)
                    ArModelEnum.FLOOR -> ArFloorNode(context, this@ArObjectModel)
                    ArModelEnum.NEW_POLYHEDRON -> ArSpherePolyhedronNode(context, this@ArObjectModel)
                    ArModelEnum.PREVIEW_VIDEO -> ArPreviewVideoNode(context, this@ArObjectModel)
                    ArModelEnum.SNOW -> ArSnowNode(context, this@ArObjectModel)
                    ArModelEnum.DASHBOARD -> ArDashboardNode(context, this@ArObjectModel)
                    ArModelEnum.NEW_POLYHEDRON2 -> ArSpherePolyhedron2Node(context, this@ArObjectModel)
                    ArModelEnum.STREAMING_VIDEO -> ArStreamingVideoNode(context, this@ArObjectModel)
                    ArModelEnum.RECOMMEND_BOARD -> ArRecommendNode(context, this@ArObjectModel)
                    ArModelEnum.VIDEO_360 -> Ar360BallNode(context, this@ArObjectModel)
                    else -> {
                        // Unmapped types, including UNKNOWN, are logged and get a plain
                        // ArBaseNode, so node is always assigned.
                        Log.e(ArObjectModel::class.simpleName, "Not customer modelType : $modelType")
                        ArBaseNode(context, this@ArObjectModel)
                    }
                }
                // The function returns true on every path that reaches here. Failures surface only
                // as exceptions from a node constructor.
                true
            }
        }
    }

}
