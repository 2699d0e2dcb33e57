/*
 * Draws a horizontal progress track with a row of numbered circles, one per question, filled up to
 * the current question. Each colour or count property rebuilds its matching Paint or rectangles
 * and redraws when set. Property initialisers run before layout, while width and height are still
 * zero, so onLayout rebuilds all size-dependent geometry and text paints. Setting
 * currentQuestionIndex animates progress, whose setter rebuilds the filled bar. When the index
 * grows, it also fades the current circle from the standard colour to the completed colour while
 * isTransitioning is set.
 */
package uk.valledor.nomify.views

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.properties.Delegates
import uk.valledor.nomify.extensions.addCompletionListener

class ProgressView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    var questionCount: Int by Delegates.observable(7) { _, _, _ ->
        circleRects = makeCircleRects()
        invalidate()
    }
    var standardColour: Int by Delegates.observable(Color.GRAY) { _, _, _ ->
        standardPaint = makeStandardPaint()
        invalidate()
    }
    var completedColour: Int by Delegates.observable(Color.BLACK) { _, _, _ ->
        completedPaint = makeCompletedPaint()
        invalidate()
    }
    var standardTextColour: Int by Delegates.observable(Color.BLACK) { _, _, _ ->
        standardTextPaint = makeStandardTextPaint()
        invalidate()
    }
    var completedTextColour: Int by Delegates.observable(Color.WHITE) { _, _, _ ->
        completedTextPaint = makeCompletedTextPaint()
        invalidate()
    }

    /**
     * Inside the observer currentQuestionIndex already holds the new value. The target is index
     * over (count - 1), so index 3 of 7 questions gives 3 / 6 = 0.5. The animation starts from the
     * present progress, so a change made mid-animation continues from where the bar is.
     */
    var currentQuestionIndex: Int by Delegates.observable(0) { _, old, new ->
        val progress = currentQuestionIndex / (questionCount - 1f)
        ObjectAnimator.ofFloat(this, "progress", this.progress, progress).apply {
            duration = 150L
            start()
        }
        ValueAnimator.ofObject(ArgbEvaluator(), standardColour, completedColour).apply {
            duration = 150L
            // The fade only runs visibly when moving forward. Moving back leaves isTransitioning
            // false, so the current circle is drawn with completedPaint at once.
            isTransitioning = new > old

            addUpdateListener {
                transitionPaint = makeTransitionPaint(it.animatedValue as Int)
                invalidate()
            }

            // Clearing the flag makes onDraw switch from transitionPaint back to completedPaint
            // for the current circle.
            addCompletionListener {
                isTransitioning = false
                invalidate()
            }
            start()
        }
    }

    // Public, as the animator above sets it through its setter by name.
    var progress: Float by Delegates.observable(0f) { _, _, _ ->
        progressCompleteRect = makeProgressCompleteRect()
        invalidate()
    }
    private var isTransitioning = false

    private var standardPaint: Paint = makeStandardPaint()
    private var completedPaint: Paint = makeCompletedPaint()
    /**
     * Each animation frame replaces this paint with the interpolated colour.
     */
    private var transitionPaint: Paint = makeTransitionPaint(Color.CYAN)
    private var standardTextPaint: Paint = makeStandardTextPaint()
    private var completedTextPaint: Paint = makeCompletedTextPaint()

    private var progressFullRect = makeProgressFullRect()
    private var progressCompleteRect = makeProgressCompleteRect()

    private var circleRects: List<RectF> = makeCircleRects()

    /**
     * The diameter equals the view height, so the circles fill the view vertically.
     */
    private val circleDiameter: Int
        get() = height

    /**
     * Only the size-dependent values are rebuilt here. The fill paints depend on colour alone.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        circleRects = makeCircleRects()
        progressCompleteRect = makeProgressCompleteRect()
        progressFullRect = makeProgressFullRect()

        standardTextPaint = makeStandardTextPaint()
        completedTextPaint = makeCompletedTextPaint()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // draw full progress bar
        canvas.drawRect(progressFullRect, standardPaint)

        // draw current progress bar
        canvas.drawRect(progressCompleteRect, completedPaint)

        // draw circles
        for ((index, rect) in circleRects.withIndex()) {
            // Circles before the current index are completed. The current one is completed unless
            // a forward fade is running. Later circles use the standard colour.
            val paint = when {
                index < currentQuestionIndex -> completedPaint
                index == currentQuestionIndex && !isTransitioning -> completedPaint
                index == currentQuestionIndex && isTransitioning -> transitionPaint
                else -> standardPaint
            }

            canvas.drawOval(rect, paint)

            // The current circle's label already uses the completed text colour during the fade.
            val textPaint = if (index <= currentQuestionIndex) completedTextPaint else standardTextPaint
            // The baseline sits 30% of the circle height above its bottom. With height 100 and
            // circle top 0, the baseline is at 70, roughly centring a label of size 60.
            canvas.drawText("${index + 1}", rect.centerX(), rect.bottom - rect.height() * 0.3f, textPaint)
        }
    }

    // paints
    private fun makeStandardPaint() = Paint().apply {
        color = standardColour
        style = Paint.Style.FILL
        flags = Paint.ANTI_ALIAS_FLAG
    }

    private fun makeCompletedPaint() = Paint().apply {
        color = completedColour
        style = Paint.Style.FILL
        flags = Paint.ANTI_ALIAS_FLAG
    }

    private fun makeTransitionPaint(newColour: Int) = Paint().apply {
        color = newColour
        style = Paint.Style.FILL
        flags = Paint.ANTI_ALIAS_FLAG
    }

    private fun makeStandardTextPaint() = Paint().apply {
        color = standardTextColour
        // The text size is 60% of the height, so a paint built before layout has size 0.
        textSize = height * 0.6f
        textAlign = Paint.Align.CENTER
        flags = Paint.ANTI_ALIAS_FLAG
        typeface = Typeface.create("nunito_sans_light", Typeface.NORMAL)
    }

    private fun makeCompletedTextPaint() = Paint().apply {
        color = completedTextColour
        textSize = height * 0.6f
        textAlign = Paint.Align.CENTER
        flags = Paint.ANTI_ALIAS_FLAG
        typeface = Typeface.create("nunito_sans_light", Typeface.NORMAL)
    }

    // rects
    private fun makeCircleRects(): MutableList<RectF> {
        val radius = circleDiameter.toFloat()
        // Spacing places the first circle at the left edge and ends the last at the right edge.
        // For width 700, height 100 and 7 questions, spacing is (700 - 100) / 6 = 100, giving
        // circles at x 0, 100, …, 600, with the last ending at 700.
        val spacing = (width.toFloat() - radius) / (questionCount - 1)

        val list = mutableListOf<RectF>()
        for (i in 0 until questionCount) {
            val x = spacing * i
            // Because the diameter equals the height, y is always 0 here.
            val y = height / 2f - radius / 2f
            list.add(RectF(x, y, x + radius, y + radius))
        }
        return list
    }

    private fun makeProgressCompleteRect(): RectF {
        // The bar is a tenth of the height thick and vertically centred. With height 100, the
        // thickness is 10, the top 45 and the bottom 55.
        val progressBarDiff = (height / 2f) / 5f
        val progressBarTop = (height / 2f) - (progressBarDiff / 2f)
        // The filled width scales with progress. Progress 0.5 on a width of 700 ends at 350.
        return RectF(0f, progressBarTop, width * progress, progressBarTop + progressBarDiff)
    }

    private fun makeProgressFullRect(): RectF {
        val progressBarDiff = (height / 2f) / 5f
        val progressBarTop = (height / 2f) - (progressBarDiff / 2f)
        return RectF(0f, progressBarTop, width.toFloat(), progressBarTop + progressBarDiff)
    }
}
