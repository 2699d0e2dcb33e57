/*
 * An image button that switches between an off look (gray tint, half alpha) and an on look (theme
 * star tint, full alpha), and when turned on with animation plays a burst of dots. setOn chooses
 * the path: the animated one calls animateExplode, which moves ovals held in dotRects outward and
 * starts animateDotAlpha to fade their paints in and out, while animateMain scales and spins the
 * image before restoring it. Animator callbacks change the shared rects and paints in place, and
 * onDraw paints them over the image whenever the view is invalidated.
 */
package uk.valledor.nomify.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.cos
import kotlin.math.sin

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor

class ExplodingButton : AppCompatImageView {

    /**
     * Readable from outside but changed only through setOn.
     */
    var isOn = false
        private set

    /**
     * Milliseconds, split across the effects; with 375 the spin and scale-up take 250, the
     * scale-down 125, the dot travel 356, the dot fade-in 281 and the fade-out 94.
     */
    var animationDuration: Long = 375
    /**
     * Even-indexed dots are drawn small and odd ones larger; with zero, no dots are made and no
     * end listener is attached.
     */
    var dotCount: Int = 10

    /**
     * Holds the RectF objects that the dot animators rewrite each frame, so drawing reads their
     * current positions.
     */
    private var dotRects = ArrayList<RectF>()

    private val evenPaint: Paint
    private val oddPaint: Paint

    /**
     * Every constructor starts the button in the off look and builds the two dot paints the same
     * way.
     */
    constructor(context: Context) : super(context) {
        colorFilter = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        this.imageAlpha = 128

        evenPaint = Paint()
        evenPaint.color = context.getThemeColor(R.attr.star)
        oddPaint = Paint()
        oddPaint.color = Color.LTGRAY
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        colorFilter = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        this.imageAlpha = 128

        evenPaint = Paint()
        evenPaint.color = context.getThemeColor(R.attr.star)
        oddPaint = Paint()
        oddPaint.color = Color.LTGRAY
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        colorFilter = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        this.imageAlpha = 128

        evenPaint = Paint()
        evenPaint.color = context.getThemeColor(R.attr.star)
        oddPaint = Paint()
        oddPaint.color = Color.LTGRAY
    }

    /**
     * Turning off ignores animated and snaps straight to the off look; the animated on path leaves
     * the tint to the delayed block in animateMain.
     */
    fun setOn(isOn: Boolean, animated: Boolean) {
        this.isOn = isOn
        if (animated && isOn) {
            animateExplode()
            animateMain()
        } else if (isOn) {
            colorFilter = PorterDuffColorFilter(context.getThemeColor(R.attr.star), PorterDuff.Mode.SRC_ATOP)
            this.imageAlpha = 255
        } else {
            colorFilter = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
            this.imageAlpha = 128

        }
    }

    private fun animateMain() {
        // Centers the pivot so scale and rotation stay in place; uses the current size, so the
        // view must already be laid out.
        pivotX = width * 0.5f
        pivotY = height * 0.5f

        animate().apply {
            scaleX(1.35f)
            scaleY(1.35f)
            rotation(144.0f)
            duration = 2 * animationDuration / 3
            interpolator = AccelerateDecelerateInterpolator()
        }.start()

        // After two thirds of the duration the rotation snaps back to zero in 1 ms while the scale
        // eases back over the last third.
        Handler(this.context.mainLooper).postDelayed({
            animate().apply {
                rotation(0.0f)
                duration = 1
            }.start()

            animate().apply {
                scaleX(1.0f)
                scaleY(1.0f)
                duration = animationDuration / 3
                // This runs on the view, not the animator, so alpha jumps to 255 when the delayed
                // block runs and is not faded; a button turned off meanwhile keeps its off look.
                if (isOn) imageAlpha = 255
                interpolator = AccelerateDecelerateInterpolator()
            }.start()

            // Checked again because the button may have been turned off while the delayed block
            // waited.
            if (isOn) colorFilter = PorterDuffColorFilter(context.getThemeColor(R.attr.star), PorterDuff.Mode.SRC_ATOP)
        }, 2 * animationDuration / 3)
    }

    private fun animateExplode() {
        // Dropping the earlier rects means a repeated burst draws only its new dots.
        dotRects.clear()

        for (i in 0 until dotCount) {
            // For a 100 px wide view an even dot is 12.5 px wide and an odd one 20 px.
            val sizeFraction = if (i % 2 == 0) 0.125f else 0.2f
            val dotWidth = width * sizeFraction
            val dotHeight = height * sizeFraction
            val xOrig = dotWidth / 2f
            val yOrig = dotHeight / 2f

            // width and height are Int, so width / 2 divides as integers: a 101 px view gives a
            // center of 50.
            val initialLocation = RectF(
                    width / 2 - xOrig,
                    height / 2 - yOrig,
                    width / 2 + xOrig,
                    height / 2 + yOrig
            )
            dotRects.add(initialLocation)

            // Dots are spaced evenly round the circle; with 10 dots each is 36 degrees (about
            // 0.628 rad) from the next.
            val angle = i * 2.0f * Math.PI.toFloat() / dotCount
            val targetCenter = targetCenterPoint(angle)

            // All four edges move by the same offset, so each dot keeps its size while its center
            // travels.
            val left = PropertyValuesHolder.ofFloat(LEFT, initialLocation.left, targetCenter.x - xOrig )
            val top = PropertyValuesHolder.ofFloat(TOP, initialLocation.top, targetCenter.y - yOrig )
            val right = PropertyValuesHolder.ofFloat(RIGHT, initialLocation.right, targetCenter.x + xOrig )
            val bottom = PropertyValuesHolder.ofFloat(BOTTOM, initialLocation.bottom, targetCenter.y + yOrig )

            ValueAnimator().apply {
                setValues(left, top, right, bottom)
                duration = (0.95 * animationDuration).toLong()
                interpolator = AccelerateInterpolator()
                addUpdateListener { anim ->
                    val leftValue: Float = anim.getAnimatedValue(LEFT) as Float
                    val topValue: Float = anim.getAnimatedValue(TOP) as Float
                    val rightValue: Float = anim.getAnimatedValue(RIGHT) as Float
                    val bottomValue: Float = anim.getAnimatedValue(BOTTOM) as Float

                    initialLocation.set(leftValue, topValue, rightValue, bottomValue)
                    // Only the last dot requests a redraw; every dot animator shares one duration
                    // and starts in the same loop, so one invalidate per frame covers them all.
                    if(i == dotCount - 1) {
                        invalidate()
                    }
                }

                // The last dot's animator removes all dots once it ends
                if(i == dotCount - 1) {
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            dotRects.clear()
                            invalidate()
                        }
                    })
                }
            }.start()
        }

        // ALPHA
        animateDotAlpha()
    }

    private fun animateDotAlpha() {
        val appearingDuration = (0.75 * animationDuration).toLong()
        ObjectAnimator.ofInt(evenPaint, "alpha", 0, 255).apply {
            duration = appearingDuration
            interpolator = DecelerateInterpolator()
        }.start()

        ObjectAnimator.ofInt(oddPaint, "alpha", 0, 255).apply {
            duration = appearingDuration
            interpolator = DecelerateInterpolator()
        }.start()

        // The no-argument Handler uses the calling thread's looper and starts the fade-out once
        // the fade-in has finished.
        Handler().postDelayed({
            ObjectAnimator.ofInt(evenPaint, "alpha", 255, 0).apply {
                duration = animationDuration - appearingDuration
                interpolator = DecelerateInterpolator()
            }.start()

            ObjectAnimator.ofInt(oddPaint, "alpha", 255, 0).apply {
                duration = animationDuration - appearingDuration
                interpolator = DecelerateInterpolator()
            }.start()
        }, appearingDuration)
    }

    /**
     * Both offsets scale by width, so dots travel a circle whose radius is the view width: for a
     * 100 px square view, angle 0 ends at (150, 50).
     */
    private fun targetCenterPoint(angle: Float): PointF {
        return PointF(
                width / 2 + width * cos(angle),
                height / 2 + width * sin(angle)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Dots are drawn after the image so they sit on top, alternating the themed paint and the
        // light gray paint by index.
        dotRects.forEachIndexed { index, rect ->
            canvas.drawOval(rect, if (index % 2 == 0) evenPaint else oddPaint)
        }
    }

    companion object {
        /**
         * Keys that name the values inside each ValueAnimator so the update listener can read them
         * back; they are not bound to any view property.
         */
        private const val LEFT = "left"
        private const val RIGHT = "right"
        private const val TOP = "top"
        private const val BOTTOM = "bottom"
    }
}
