/*
 * Shakes a notification ImageButton while there are unread items. Setting unreadCount starts or
 * stops the motion. Each start cancels queued callbacks, plays one shake at once and queues one
 * more after animationDelay milliseconds, on a Handler bound to the creating thread's looper.
 */
package uk.valledor.nomify.utilities

import android.os.Handler
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import org.joda.time.DateTime
import kotlin.properties.Delegates

class NotificationButtonAnimator(val button: ImageButton) {

    /**
     * Milliseconds before the queued second shake, read when startAnimating runs.
     */
    var animationDelay: Long = 20000
    private val myHandler = Handler()

    /**
     * Any positive count, even the same value again, restarts the shake; zero or a negative count
     * only cancels pending callbacks and does not stop a shake already playing.
     */
    var unreadCount: Int by Delegates.observable(0) { _, _, newValue ->
        if (newValue > 0) {
            startAnimating()
        } else {
            cancelAnimations()
        }
    }

    fun startAnimating() {
        cancelAnimations()

        performSingleAnimation()
        myHandler.postDelayed({
            performSingleAnimation()
        }, animationDelay)
    }

    fun cancelAnimations() {
        myHandler.removeCallbacksAndMessages(null)
    }

    private fun performSingleAnimation() {
        val entranceDuration = 200L / 2

        // Sequence: 0 to 25 degrees in 100 ms, then swings between 25 and -25, then back to 0, all
        // pivoting on the view's centre.
        val rotateRightAnimation = RotateAnimation(0f, 25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = entranceDuration
        }
        val rotateLeftAnimation = RotateAnimation(25f, -25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 200
            repeatCount = 6
            startTime = DateTime.now().millis + rotateRightAnimation.duration
            repeatMode = Animation.REVERSE
        }
        val rotateReset = RotateAnimation(-25f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = rotateRightAnimation.duration
            startOffset = rotateLeftAnimation.computeDurationHint()
        }

        val animationSet = AnimationSet(true).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addAnimation(rotateRightAnimation)
            addAnimation(rotateLeftAnimation)
            addAnimation(rotateReset)
        }

        button.startAnimation(animationSet)
    }

}
