/*
 * Runs a callback when a ValueAnimator ends. Android also calls onAnimationEnd after a cancel, so
 * the callback fires then too, while start, cancel and repeat events are ignored.
 */
package uk.valledor.nomify.extensions

import android.animation.Animator
import android.animation.ValueAnimator

fun ValueAnimator.addCompletionListener(listener: () -> Unit) {
    this.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(p0: Animator) {}

        override fun onAnimationEnd(p0: Animator) {
            listener()
        }

        override fun onAnimationCancel(p0: Animator) {}

        override fun onAnimationRepeat(p0: Animator) {}
    })
}
