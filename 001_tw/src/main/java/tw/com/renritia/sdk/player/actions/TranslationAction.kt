/*
 * Slides the target node by the action's x, y, z offset over its duration with a linear
 * ObjectAnimator on localPosition, calling done() when the animation ends.
 */
package tw.com.renritia.sdk.player.actions

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.animation.LinearInterpolator
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.math.Vector3Evaluator
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

class TranslationAction(
	node: ArBaseNode, action: ArActionModel
) : BaseAction(node, action) {

	override suspend fun execute() {
		val translation = Vector3(action.x(), action.y(), action.z())
		val objectAnimator = ObjectAnimator()
		// The end point is fixed now. Given a single value, the animator reads its start from the
		// node, so (1,0,0) plus (0,2,0) ends at (1,2,0).
		objectAnimator.setObjectValues(Vector3.add(target().localPosition, translation))
		objectAnimator.setPropertyName("localPosition")
		objectAnimator.setEvaluator(Vector3Evaluator())
		objectAnimator.target = target()
		objectAnimator.interpolator = LinearInterpolator()
		// Starting this animator cancels another running ObjectAnimator on the same node and
		// property.
		objectAnimator.setAutoCancel(true)
		// Seconds become milliseconds: 1.5 gives 1500.
		objectAnimator.duration = (action.timeToFinished() * 1000.0f).toLong()
		objectAnimator.addListener(object : Animator.AnimatorListener {
			override fun onAnimationStart(animation: Animator) {}

			override fun onAnimationEnd(animation: Animator) {
				actionScope.launch { done() }
			}

			override fun onAnimationCancel(animation: Animator) {}
			override fun onAnimationRepeat(animation: Animator) {}
		})
		runInMainThread({ objectAnimator.start() }, false)
	}
}
