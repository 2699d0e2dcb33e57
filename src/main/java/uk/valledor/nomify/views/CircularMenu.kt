/*
 * Shows a row of round image buttons spread along an arc around this view's center, or stacked at
 * the center and hidden, and moves them between the two states. The button views are built once,
 * on the first access of internalButtons, from the `buttons` list. That first access happens in
 * the first layout pass with a size change, or in show or hide, so `buttons` must be set before
 * then; later changes to it are not picked up. A layout pass with a size change, show and hide all
 * call configureButtons, which computes each button's target center and either animates to it or
 * jumps there. Taps go through one shared listener that tracks the selected button and reports to
 * menuListener.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton

import java.util.Collections

import uk.valledor.nomify.R
import uk.valledor.nomify.utilities.PartiallyComputed
import uk.valledor.nomify.utilities.PicassoHelper

/**
 * Lays out a set of round buttons on an arc around the view's center and animates them in and out.
 */
class CircularMenu : RelativeLayout {

    interface MenuListener {
        fun didSelect(id: Int) {}
        fun didDeselect(id: Int) {}
    }

    data class CircularMenuButton(val id: Int, val icon: Drawable? = null, val iconUrl: String? = null, val foregroundColor: Int? = null, val color: Int? = null)

    private var selectedButton: CustomButton? = null
    /**
     * Lazy, so the child views are added to this layout exactly once, at first use.
     */
    private val internalButtons: List<CustomButton> by lazy { loadButtons() }

    var startAngle: Double = 0.0
    var endAngle: Double = Math.PI * 2.0
    var menuListener: MenuListener? = null
    var menuRadius: Double? = null
    var animationDuration: Long = 160
    var animationInterval: Long = 50
    /**
     * Last button starts after (n-1) intervals and then runs one duration; for example, 4 buttons
     * give 3*50+160 = 310 ms.
     */
    fun getTotalAnimationDuration(): Long = (buttons.size - 1) * animationInterval + animationDuration
    var buttons: List<CircularMenuButton> = emptyList()

    /**
     * Screen y grows downward, so this offset puts angle 0 straight above the center, and larger
     * angles turn clockwise.
     */
    private val angleOffset = -Math.PI / 2

    // Unless set explicitly, derived from the view height, capped at 28dp.
    var buttonRadius: Float by PartiallyComputed {
        // Example: a height of 390 px gives 60 px, while 28dp at density 2 is 56 px, so the radius
        // is 56 px.
        Math.min(height / 6.5f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, this.resources.displayMetrics))
    }

    /// Whether to animate the buttons on the next layout pass.
    var animateOnLayout: Boolean = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.CircularMenu, defStyle, 0)
        // -1 marks the attribute as absent, which leaves buttonRadius to its computed default.
        val rad = a.getDimension(R.styleable.CircularMenu_buttonRadius, -1f)
        if (rad != -1f) {
            buttonRadius = rad
        }
        a.recycle()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Only size changes reposition; the first such pass jumps without animation unless
        // animateOnLayout was set beforehand, and later passes animate.
        if (changed) {
            configureButtons(isExpanded, animateOnLayout)
            animateOnLayout = true
        }
    }

    private fun makeButton(): CustomButton {
        val button = CustomButton(context)
        button.setOnClickListener(buttonClickListener)
        // Truncates before doubling: a radius of 27.6 gives 27 and so a 54 px square.
        val diameter = buttonRadius.toInt() * 2
        button.layoutParams = RelativeLayout.LayoutParams(diameter, diameter)
        button.scaleType = ImageView.ScaleType.FIT_CENTER
        return button
    }

    private fun loadButtons(): List<CustomButton> {
        val buttons = ArrayList<CustomButton>()

        this.buttons.forEach {cbm ->
            val button = makeButton()

            if (cbm.icon != null) {
                button.setImageDrawable(cbm.icon)
            } else if (cbm.iconUrl != null) {
                // ic_star is the placeholder; the foreground tint below is applied only to
                // URL-loaded icons, not to a given drawable.
                PicassoHelper.load(cbm.iconUrl, button, R.drawable.ic_star)

                if (cbm.foregroundColor != null) {
                    button.setColorFilter(cbm.foregroundColor, PorterDuff.Mode.SRC_ATOP)
                }
            }

            if (cbm.color != null) {
                val circle: Drawable = context.resources.getDrawable(R.drawable.circle)
                circle.setColorFilter(PorterDuffColorFilter(cbm.color, PorterDuff.Mode.SRC_ATOP))
                button.background = circle
            }

            // The tag carries the menu id that the click listener and selectedId read back as an
            // Int.
            button.tag = cbm.id

            addView(button)
            buttons.add(button)
        }

        return buttons.toList()
    }

    private fun configureButtons(isExpanded: Boolean, animated: Boolean) {
        val centers = calculateCenters(isExpanded)
        val alpha = if (isExpanded) 1.0f else 0.0f
        val rot = if (isExpanded) 0.0f else -45.0f

        // Both lists come from internalButtons, so they match by construction.
        if (centers.size != internalButtons.size) {
            throw IllegalStateException("configureButtons(...): centers.size != internalButtons.size")
        }

        // Pivot at the center so the -45° collapsed rotation turns the whole menu about its
        // middle.
        this.pivotX = width / 2f
        this.pivotY = height / 2f

        if (animated) {
            this.animate().setDuration(animationDuration).rotation(rot).start()
        } else {
            this.rotation = rot
        }

        val size: Int = buttonRadius.toInt() * 2
        // Padding is 40% of the radius, for example 11 px for a radius of 28.
        val padding: Int = (buttonRadius * 0.4).toInt()

        internalButtons.forEachIndexed { i, button ->
            if (button.width != size || button.height != size) {
                button.layoutParams = RelativeLayout.LayoutParams(size, size)
                button.setPadding(padding, padding, padding, padding)
            }

            // x and y set the top-left corner, so half the button's current size is subtracted to
            // center it on the target point.
            val translateX = centers[i].x.toFloat() - button.width / 2
            val translateY = centers[i].y.toFloat() - button.height/ 2
            // Collapsed buttons stay in the layout but ignore touches.
            button.isTouchEnabled = isExpanded

            if (animated) {
                // Each button's start is delayed by its index times animationInterval, which
                // staggers the buttons.
                button.animate()
                        .setDuration(animationDuration)
                        .setStartDelay(i * animationInterval)
                        .x(translateX)
                        .y(translateY)
                        .setInterpolator(DecelerateInterpolator())
                        .alpha(alpha)
                        .start()
            } else {
                button.alpha = alpha
                button.x = translateX
                button.y = translateY
            }
        }
    }


    private fun calculateCenters(isExpanded: Boolean): List<Point> {
        if (internalButtons.isEmpty()) {
            return listOf()
        }

        if (isExpanded) {
            // For a (nearly) full circle, leave a gap so the last button doesn't overlap the first.
            val end = if (Math.abs(endAngle - startAngle) in ((Math.PI*2)-0.1)..((Math.PI*2)+0.1)) {
                endAngle - ((endAngle - startAngle) / internalButtons.size.toDouble())
            } else {
                endAngle
            }
            // At least 1 avoids dividing by zero, so a single button sits at startAngle.
            val rangeCount: Int = Math.max(internalButtons.size - 1, 1)

            val centers= ArrayList<Point>()

            for (i in 0 until internalButtons.size) {
                centers.add(
                        point(angleOffset + startAngle + (i.toDouble() / rangeCount) * (end - startAngle))
                )
            }


            return centers
        } else {
            // Collapsed, every button targets the view's center.
            val center = Point(width / 2, height / 2)

            return ArrayList(Collections.nCopies(internalButtons.size, center))
        }
    }

    private fun point(angle: Double): Point {
        // The default radius keeps the buttons inside the smaller side: 400x300 px with
        // buttonRadius 28 gives (300-56)/2 = 122 px.
        val radiusPixels: Double = if (menuRadius != null) menuRadius!! else (Math.min(width, height) - buttonRadius * 2) / 2.0

        val x = width/2 + radiusPixels * Math.cos(angle)
        val y = height/2 + radiusPixels * Math.sin(angle)
        return Point(x.toInt(), y.toInt())
    }

    val selectedId: Int?
        get() = selectedButton?.tag as? Int

    var isSelectionEnabled: Boolean = true

    /**
     * Tapping the selected button again deselects it. Tapping another button moves the dimmed 0.8
     * alpha highlight to it. With selection disabled, every tap just reports didSelect and nothing
     * is tracked.
     */
    private val buttonClickListener = View.OnClickListener { view ->
        val id = view.tag as Int

        if (isSelectionEnabled) {
            val currentId = selectedId

            if (currentId != null && currentId == id) {
                selectedButton?.alpha = 1.0f
                selectedButton = null

                menuListener?.didDeselect(id)
            } else {
                // Restores the old selection's full alpha before dimming the new one.
                selectedButton?.alpha = 1.0f
                selectedButton = view as CustomButton
                selectedButton?.alpha = 0.8f

                menuListener?.didSelect(id)
            }
        } else {
            menuListener?.didSelect(id)
        }
    }

    var isExpanded: Boolean = false
        private set

    fun show(animated: Boolean = true) {
        isExpanded = true
        configureButtons(true, animated)
    }

    fun hide(animated: Boolean = true) {
        isExpanded = false
        // Clears the selection without calling didDeselect.
        selectedButton = null
        configureButtons(false, animated)
    }

    private class CustomButton : AppCompatImageButton {
        var isTouchEnabled: Boolean = true

        constructor(context: Context) : super(context) {

        }

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        }

        constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

        }

        /**
         * Returning false while disabled leaves the event unconsumed, so it can reach views behind
         * the button.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            return if (isTouchEnabled) {
                super.onTouchEvent(event)
            } else {
                false
            }
        }

    }
}
