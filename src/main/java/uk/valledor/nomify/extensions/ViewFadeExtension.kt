/*
 * Animates a view's alpha with its ViewPropertyAnimator, over 200 ms by default. fadeOut goes to 0
 * and can set the view to GONE afterwards; fadeIn goes to 1 and makes the view VISIBLE as soon as
 * the animation starts, so the fade can be seen.
 */
package uk.valledor.nomify.extensions

import android.animation.Animator
import android.view.View

fun View.fadeOut(duration: Long = 200, goneWhenFaded: Boolean = false) {
    this.animate().let {
        it.duration = duration
        it.alpha(0.0F)
        if (goneWhenFaded) {
            // animate() returns the view's shared animator, so this listener stays attached for
            // later animations on the view until another setListener replaces it. onAnimationEnd
            // also runs after a cancel, which sets the view to GONE in that case too.
            it.setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        it.start()
    }
}

fun View.fadeIn(duration: Long = 200) {
    this.animate().let {
        it.duration = duration
        it.alpha(1.0F)
        it.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        it.start()
    }
}
