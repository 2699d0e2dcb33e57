/*
 * Draws a row of page dots, with the current page always on the fixed middle dot and the other
 * dots fading with distance from it. Each public property setter invalidates the view. Changing
 * maxDots or either tint rebuilds the per-slot paints, and changing maxDots or the view size
 * rebuilds the slot rectangles. onDraw then uses currentPage and numPages to pick which slots to
 * show, so a dot appears only where a page exists.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.midX
import uk.valledor.nomify.extensions.squared
import kotlin.math.abs
import kotlin.properties.Delegates

class PageIndicatorView : View {
    private val middleDotIndex: Int
        get() = maxDotsPerSide

    /**
     * Counts the slots on each side of the middle. For maxDots 7 this is floor(6 / 2.0) = 3; for 8
     * it is also 3, so the last right-hand slot is never inside the drawn range.
     */
    private val maxDotsPerSide: Int
        get() = Math.floor((maxDots - 1) / 2.0).toInt()

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * Each assignment here runs that property's observer. Assigning maxDots therefore builds the
     * paints and the rects before the view has a size, and onSizeChanged later rebuilds the rects.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.PageIndicatorView, defStyle, 0
        )

        numPages = a.getInt(R.styleable.PageIndicatorView_numPages, this.numPages)
        maxDots = a.getInt(R.styleable.PageIndicatorView_maxDots, this.maxDots)
        hidesForSinglePage = a.getBoolean(R.styleable.PageIndicatorView_hidesForSinglePage, hidesForSinglePage)

        pageIndicatorTint = a.getColor(R.styleable.PageIndicatorView_pageIndicatorTint, pageIndicatorTint)
        currentPageTint = a.getColor(R.styleable.PageIndicatorView_currentPageTint, currentPageTint)

        a.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        dotRects = dotRects(calculateDrawingRect())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (hidesForSinglePage && numPages == 1) return
        if (dotRects == null) dotRects = dotRects(calculateDrawingRect())

        val range = rangeToDraw()
        for (i in range) {
            // Slot index i selects both the rectangle and the paint, so both lists must hold
            // maxDots entries.
            canvas.drawOval(dotRects!![i], painters[i])
        }
    }

    var currentPage: Int by Delegates.observable(5) { _, _, _ -> invalidate() }
    var numPages: Int by Delegates.observable(20) { _, _, _ -> invalidate() }
    /**
     * The observer runs after the new value is stored, so middleDotIndex and maxDotsPerSide
     * already reflect newValue here.
     */
    var maxDots: Int by Delegates.observable(7) {_, _, newValue ->
        invalidate()
        painters = makePaints(newValue, middleDotIndex)
        dotRects = dotRects(calculateDrawingRect())
    }
    /**
     * Redraws only when the single-page rule can matter, that is with one page or none.
     */
    var hidesForSinglePage: Boolean by Delegates.observable(true) { _, _, _ -> if (numPages <= 1) invalidate() }
    var pageIndicatorTint: Int by Delegates.observable(Color.LTGRAY) { _, _, _ ->
        invalidate()
        painters = makePaints(maxDots, middleDotIndex)
    }
    var currentPageTint: Int by Delegates.observable(Color.GRAY) { _, _, _ ->
        invalidate()
        painters = makePaints(maxDots, middleDotIndex)
    }

    private var painters: List<Paint> = makePaints(maxDots, middleDotIndex)

    private fun makePaints(dotCount: Int, middleDotIndex: Int): List<Paint> = ArrayList<Paint>().apply {
        for (i in 0 until dotCount) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val alpha = (255 * multiplier(i)).toInt()
            // The current-page dot uses currentPageTint unchanged; every other dot uses
            // pageIndicatorTint with its alpha scaled by distance.
            paint.color = if (i == middleDotIndex) currentPageTint else ColorUtils.setAlphaComponent(pageIndicatorTint, alpha)
            add(paint)
        }
    }

    private var dotRects: List<RectF>? = null

    private fun dotRects(container: RectF): List<RectF> {
        // With a container 100 wide and 7 dots, the gaps are 5 each and total 30, which leaves a
        // slot width of (100 - 30) / 7 = 10.
        val padAmount = 0.05f * container.width()
        val padAmountTotal = padAmount * (maxDots - 1)
            val w = (container.width() - padAmountTotal) / maxDots
        val h = container.height()

        val rects = ArrayList<RectF>()
        var l = container.left
        val t = container.top

        for (i in 0 until maxDots) {
            val rect = RectF(l, t, l + w, t + h).squared()
            rects.add(rect)
            // Advances by the width of the adjusted rect, so the spacing follows whatever
            // squared() returns.
            l += rect.width() + padAmount
        }

        // center the middle dot in the container
        val dX = container.midX - rects[middleDotIndex].midX
        for (i in rects.indices) {
            rects[i].left += dX
            rects[i].right += dX
        }

        return rects
    }

    // opacity level for each dot by its distance from the middle dot
    private fun multiplier(index: Int): Double {
        if (index == middleDotIndex) return 1.0
        // With 3 dots per side, the neighbour gets (1 - 1/4)^2 = 0.5625, which becomes alpha 143.
        // The outermost dot gets (1 - 3/4)^2 = 0.0625, which becomes alpha 15.
        val d = 1 - (abs(middleDotIndex - index).toDouble() / (maxDotsPerSide + 1))
        return d * d
    }

    // dots on each side of the middle, limited by the pages before and after the current one
    private fun rangeToDraw(): IntRange {
        val minspaceLeft = minOf(currentPage, numPages)
        // This is negative when currentPage is at or past numPages, and the max(..., 0) below
        // clamps it so that end never falls below the middle.
        val minspaceRight = numPages - 1 - minspaceLeft

        // With maxDots 7 (3 per side), currentPage 5 and numPages 20, the left space is 5 and the
        // right is 14, so both are capped at 3 and the range is 0..6. Near either end, fewer side
        // dots are drawn, and the middle dot stays fixed.
        val start = middleDotIndex - Math.max(minOf(minspaceLeft, maxDotsPerSide), 0)
        // At currentPage 0 of 20 the range is 3..6. With a single page it shrinks to 3..3, which
        // is just the middle dot.
        val end = middleDotIndex + Math.max(minOf(minspaceRight, maxDotsPerSide), 0)

        return (start..end)
    }

    fun calculateDrawingRect(): RectF {
        // Gives the content area inside the padding, measured in the view's own coordinates.
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        return RectF(Rect(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight))
    }
}
