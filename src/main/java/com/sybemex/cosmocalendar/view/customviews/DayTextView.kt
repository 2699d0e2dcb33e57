/*
 * A square day-cell text view that paints a filled circle behind its text when selected, and
 * covers half of that circle in a second color for the half-day states. Changing selectionState
 * triggers a redraw. draw then rebuilds the paints if the colors changed, draws the shapes, and
 * draws the text last.
 */
package com.sybemex.cosmocalendar.view.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.sybemex.cosmocalendar.selection.SelectionState

class DayTextView : AppCompatTextView {

    private var circlePaint: Paint? = null
    private var circleHalfPaint: Paint? = null
    var circleColor: Int = 0
    var halfCircleColor: Int = 0
    var selectionState: SelectionState = SelectionState.NONE
        set(value) {
            // The value is compared before assigning so that setting the same state again does not
            // redraw.
            val needInvalidate = value != field
            field = value
            if (needInvalidate) invalidate()
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    // The width spec is used for both dimensions so the view stays square.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    override fun draw(canvas: Canvas) {
        if (selectionState == SelectionState.NONE) {
            super.draw(canvas)
            return
        }
        // Paints are built on the first selected draw and again whenever circleColor or
        // halfCircleColor has changed since.
        if (circlePaint?.color != circleColor) {
            createCirclePaint()
        }
        // FULL never draws the half arc, so the half paint is not built for it.
        if (selectionState != SelectionState.FULL && circleHalfPaint?.color != halfCircleColor) {
            createCircleHalfPaint()
        }
        // View.draw paints the background before the text, so a solid background would hide the
        // circle drawn underneath it.
        setBackgroundColor(Color.TRANSPARENT)

        val size = Math.min(width, height)
        // The inset is 8% of the shorter side. For example, a 100 px cell gives an oval from 8 to
        // 92, which is an 84 px circle.
        val spaceBetweenCircleAndView = size * 0.08f
        val top = (height - size) / 2
        val left = (width - size) / 2
        val bottom = top + size
        val right = left + size

        val circleRect = RectF(
            left + spaceBetweenCircleAndView, top + spaceBetweenCircleAndView,
            right - spaceBetweenCircleAndView, bottom - spaceBetweenCircleAndView
        )

        // Never null here, because the check above builds circlePaint whenever it is null.
        canvas.drawOval(circleRect, circlePaint!!)

        // Half-day states cover one diagonal half of the circle.
        when(selectionState) {
            SelectionState.MORNING -> {
                // Angles run clockwise from 3 o'clock. Starting at 225 (upper left) and sweeping
                // 180 through the center fills the upper-right half.
                canvas.drawArc(
                    circleRect,
                    225f,
                    180f,
                    true,
                    circleHalfPaint!!
                )
            }
            SelectionState.AFTERNOON -> {
                // Starting at 45 (lower right) and sweeping 180 fills the lower-left half.
                canvas.drawArc(
                    circleRect,
                    45f,
                    180f,
                    true,
                    circleHalfPaint!!
                )
            }
            else -> {}
        }

        // The text is drawn last so that it sits on top of the circle.
        super.draw(canvas)
    }

    private fun createCirclePaint() {
        circlePaint = Paint().apply {
            color = circleColor
            flags = Paint.ANTI_ALIAS_FLAG
        }
    }

    private fun createCircleHalfPaint() {
        circleHalfPaint = Paint().apply {
            color = halfCircleColor
            flags = Paint.ANTI_ALIAS_FLAG
        }
    }
}
