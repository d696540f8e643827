/*
 * Wraps one ArAction and exposes each field of its optional values block through a getter, so
 * action classes never handle a missing block themselves. Most numeric getters substitute a fixed
 * default when values or the field is null. Getters with nullable return types pass the absence
 * through for the caller to decide. create(node) reads action.id, maps it through
 * ArActionEnum.fromInt to a concrete BaseAction subclass, and hands that action both the node and
 * this model. The action then pulls its own parameters back through these getters.
 */
package tw.com.renritia.sdk.player.model

import tw.com.renritia.sdk.player.actions.AimAction
import tw.com.renritia.sdk.player.actions.AudioRecorderAction
import tw.com.renritia.sdk.player.actions.BaseAction
import tw.com.renritia.sdk.player.actions.DisableNodeAction
import tw.com.renritia.sdk.player.actions.EnableNodeAction
import tw.com.renritia.sdk.player.actions.FadeInAction
import tw.com.renritia.sdk.player.actions.FadeOutAction
import tw.com.renritia.sdk.player.actions.GameAction
import tw.com.renritia.sdk.player.actions.HideNodeAction
import tw.com.renritia.sdk.player.actions.MoveByCurveRouteAction
import tw.com.renritia.sdk.player.actions.MoveByRectRouteAction
import tw.com.renritia.sdk.player.actions.MoveToAction
import tw.com.renritia.sdk.player.actions.MoveToFaceAction
import tw.com.renritia.sdk.player.actions.NonLiGAction
import tw.com.renritia.sdk.player.actions.OpenBrowserAction
import tw.com.renritia.sdk.player.actions.PanoramaAction
import tw.com.renritia.sdk.player.actions.PlayAnimationAction
import tw.com.renritia.sdk.player.actions.PlayAudioAction
import tw.com.renritia.sdk.player.actions.PlayVideoAction
import tw.com.renritia.sdk.player.actions.RemoveAction
import tw.com.renritia.sdk.player.actions.ReturnSceneAction
import tw.com.renritia.sdk.player.actions.RotationAction
import tw.com.renritia.sdk.player.actions.SetRelativeTransparencyAction
import tw.com.renritia.sdk.player.actions.SetRepeatCountAction
import tw.com.renritia.sdk.player.actions.SetScaleAction
import tw.com.renritia.sdk.player.actions.SetSpeedAction
import tw.com.renritia.sdk.player.actions.SetTransparencyAction
import tw.com.renritia.sdk.player.actions.ShowNodeAction
import tw.com.renritia.sdk.player.actions.SleepAction
import tw.com.renritia.sdk.player.actions.StartNavigationAction
import tw.com.renritia.sdk.player.actions.StopAnimationAction
import tw.com.renritia.sdk.player.actions.StopNavigationAction
import tw.com.renritia.sdk.player.actions.SwitchSceneAction
import tw.com.renritia.sdk.player.actions.TranslationAction
import tw.com.renritia.sdk.player.actions.UiAction
import tw.com.renritia.sdk.player.actions.UiShowPhotoFrameAction
import tw.com.renritia.sdk.player.actions.VibrateAction
import tw.com.renritia.sdk.player.model.arObject.arEvents.ArAction
import tw.com.renritia.sdk.player.nodes.ArBaseNode

/**
 * Holds no state beyond action, and every getter reads action.values again on each call, so
 * results follow whatever action.values holds at call time.
 */
@Suppress("unused")
class ArActionModel(val action: ArAction) {
    fun url(): String? = action.values?.url

    /**
     * With a zero fallback like this one, a missing values block reads the same as an explicit 0.
     */
    fun speed(): Float = action.values?.animateSpeed ?: 0f

    fun delayTime(): Float = action.values?.delayTime ?: 0f

    fun startFrame(): Float = action.values?.startFrame ?: 0f

    fun endFrame(): Float = action.values?.endFrame ?: 0f

    /**
     * Unlike the zero defaults around it, a missing fps falls back to 24. With values null, fps()
     * returns 24 while startFrame() and endFrame() return 0.
     */
    fun fps(): Float = action.values?.fps ?: 24F

    fun repeatCount(): Float = action.values?.repeatCount ?: 0F

    /**
     * Reads the same time field as time() below. Here null becomes 0, whereas time() returns null,
     * so callers can tell an unset time from a zero one.
     */
    fun timeToFinished(): Float = action.values?.time ?: 0F

    fun x(): Float = action.values?.directionX ?: 0F

    fun y(): Float = action.values?.directionY ?: 0F

    fun z(): Float = action.values?.directionZ ?: 0F

    fun scale(): Float = action.values?.scale ?: 0F

    /**
     * Falls back to 1 rather than 0, as width, height and the two action-time getters below also
     * do.
     */
    fun transparency(): Float = action.values?.transparency ?: 1F

    fun width(): Float = action.values?.width ?: 1F

    fun height(): Float = action.values?.height ?: 1F

    fun moveActionTime(): Float = action.values?.moveActionTime ?: 1F

    fun rotateActionTime(): Float = action.values?.rotateActionTime ?: 1F

    /**
     * An absent clockwise flag counts as true.
     */
    fun clockwise(): Boolean = action.values?.clockwise ?: true

    fun radius(): Float = action.values?.radius ?: 1F

    fun startAngle(): Float = action.values?.startAngle ?: 0F

    /**
     * With startAngle and endAngle both unset, the range runs from 0 to 360.
     */
    fun endAngle(): Float = action.values?.endAngle ?: 360F

    fun curveScale(): Float = action.values?.curveScale ?: 8F

    fun vibrateStyle(): Int = action.values?.impactFeedbackStyle ?: 0

    /**
     * From here on most getters return nullable types with no default, so null means either the
     * field or the whole values block is missing.
     */
    fun group(): Int? = action.values?.group

    fun targetObjectId(): Int? = action.values?.objId

    fun time(): Float? = action.values?.time

    /**
     * 面向使用者行為設定
     */
    fun faceIsReturn(): Boolean? = action.values?.faceIsReturn

    fun faceRotateToMe(): Boolean? = action.values?.faceRotateToMe

    fun faceWaitTime(): Float? = action.values?.faceWaitTime

    fun faceTranslating(): Float? = action.values?.faceTranslating

    fun name(): String? = action.values?.name

    /**
     * Unlike the nullable id getters around it, a missing target reads as 0.
     */
    fun target(): Int = action.values?.target ?: 0

    fun offset(): Float = action.values?.offset ?: 0F

    fun duration(): Float = action.values?.duration ?: 0F

    fun infoUrl(): String? = action.values?.infoUrl

    fun panoramaUrl(): String? = action.values?.panoramaUrl

    fun sceneId(): Int? = action.values?.sceneId

    fun repositionToCamera(): Boolean? = action.values?.repositionToCamera

    fun promptId(): Int? = action.values?.promptId

    fun recommendObjId(): Int?  = action.values?.recommendationObjId

    fun destination(): String? = action.values?.destination

    fun gameId(): Int? = action.values?.gameId

    /**
     * Reads the field named value.
     */
    fun gameValue(): Int? = action.values?.value

    /**
     * Chooses the action class from action.id via ArActionEnum.fromInt. For example, an id that
     * maps to WAIT yields a SleepAction bound to node and this model. ROTATE returns null, so
     * callers must handle a null result. Any result not matched by a branch above falls through to
     * NonLiGAction.
     */
    fun create(node: ArBaseNode): BaseAction? {
        return when (ArActionEnum.fromInt(action.id)) {
            ArActionEnum.MOVE -> TranslationAction(node, this)
            ArActionEnum.ROTATE -> null
            ArActionEnum.PLAY_VIDEO -> PlayVideoAction(node, this)
            ArActionEnum.SHOW_HIDDEN_NODE -> ShowNodeAction(node, this)
            ArActionEnum.HIDDEN_NODE -> HideNodeAction(node, this)
            ArActionEnum.OPEN_WEB -> OpenBrowserAction(node, this)
            ArActionEnum.ANIMATE_SPEED -> SetSpeedAction(node, this)
            ArActionEnum.ANIMATE_CONTROL -> PlayAnimationAction(node, this)
            ArActionEnum.ANIMATE_REPEAT_COUNT -> SetRepeatCountAction(node, this)
            ArActionEnum.ROTATE_BY -> RotationAction(node, this)
            ArActionEnum.WAIT -> SleepAction(node, this)
            ArActionEnum.SCALE -> SetScaleAction(node, this)
            ArActionEnum.FADE_IN -> FadeInAction(node, this)
            ArActionEnum.FADE_OUT -> FadeOutAction(node, this)
            ArActionEnum.FADE_OPACITY_BY -> SetRelativeTransparencyAction(node, this)
            ArActionEnum.FADE_OPACITY_TO -> SetTransparencyAction(node, this)
            ArActionEnum.RECT_MOVE -> MoveByRectRouteAction(node, this)
            ArActionEnum.CURVE_MOVE -> MoveByCurveRouteAction(node, this)
            ArActionEnum.MOVE_TO_FACE -> MoveToFaceAction(node, this)
            ArActionEnum.PLAY_AUDIO -> PlayAudioAction(node, this)
            ArActionEnum.PLAY_IMPACT_FEEDBACK -> VibrateAction(node, this)
            ArActionEnum.SWITCH_SCENE -> SwitchSceneAction(node, this)
            ArActionEnum.UI_ACTION -> UiAction(node, this)
            ArActionEnum.GAME -> GameAction(node, this)
            ArActionEnum.MOVE_TO -> MoveToAction(node, this)
            ArActionEnum.AIM -> AimAction(node, this)
            ArActionEnum.STOP_ANIMATION -> StopAnimationAction(node, this)
            ArActionEnum.DISABLE_NODE -> DisableNodeAction(node, this)
            ArActionEnum.ENABLE_NODE -> EnableNodeAction(node, this)
            ArActionEnum.Panorama -> PanoramaAction(node, this)
            ArActionEnum.Remove -> RemoveAction(node, this)
            ArActionEnum.AI_BOT -> AudioRecorderAction(node, this)
            ArActionEnum.RETURN_SCENE -> ReturnSceneAction(node, this)
            ArActionEnum.START_NAVIGATION -> StartNavigationAction(node, this)
            ArActionEnum.STOP_NAVIGATION -> StopNavigationAction(node, this)
            ArActionEnum.SHOW_PHOTO_FRAME -> UiShowPhotoFrameAction(node, this)
            else -> NonLiGAction(node, this)
        }
    }
}
