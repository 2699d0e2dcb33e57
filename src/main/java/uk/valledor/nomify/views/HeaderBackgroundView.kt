/*
 * Paints a header background: a flat primary fill with two curved bands along the right edge, a
 * medium band with a dark band drawn over it. On displays at least 600dp wide, both bands are also
 * rotated 180° about the centre, which repeats them upside down on the left edge. Colours are read
 * from the theme once, in the constructors. The paths and the matrix are fields that are reset and
 * rebuilt on each draw.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor

class HeaderBackgroundView : View {

    private val paintBackground = Paint()
    private val paintMedium = Paint()
    private val paintDark = Paint()

    private val mediumPath = Path()
    private val darkPath = Path()

    private val mediumPathMirror = Path()
    private val darkPathMirror = Path()

    private val flipMatrix = Matrix()

    constructor(context: Context) : super(context) {
        paintBackground.color = context.getThemeColor(R.attr.primary)
        paintMedium.color = context.getThemeColor(R.attr.primaryMedium)
        paintMedium.style = Paint.Style.FILL
        paintDark.color = context.getThemeColor(R.attr.primaryDark)
        paintDark.style = Paint.Style.FILL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        paintBackground.color = this.context.getThemeColor(R.attr.primary)
        paintMedium.color = this.context.getThemeColor(R.attr.primaryMedium)
        paintMedium.style = Paint.Style.FILL
        paintDark.color = this.context.getThemeColor(R.attr.primaryDark)
        paintDark.style = Paint.Style.FILL
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        paintBackground.color = this.context.getThemeColor(R.attr.primary)
        paintMedium.color = this.context.getThemeColor(R.attr.primaryMedium)
        paintMedium.style = Paint.Style.FILL
        paintDark.color = this.context.getThemeColor(R.attr.primaryDark)
        paintDark.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val fullWidth = width.toFloat()
        val fullHeight = height.toFloat()

        // Uses the current display width in dp, so a wide landscape phone also counts.
        val isTablet = resources.displayMetrics.widthPixels / resources.displayMetrics.density >= 600f
        val spacing = if (isTablet) dp(20f) else dp(16f)
        val lineHeight = dp(10f)

        canvas.drawPaint(paintBackground)

        mediumPath.reset()
        mediumPath.moveTo(fullWidth, 0f)
        mediumPath.lineTo(fullWidth, fullHeight)
        // On a phone, spacing is 16dp, so the medium band is 96dp wide at the bottom and 64dp wide
        // at the top, and its curve bends toward a point 24dp in from the right and 10dp above
        // mid-height.
        mediumPath.lineTo(fullWidth - (6 * spacing), fullHeight)
        mediumPath.quadTo(fullWidth - (1.5f * spacing), fullHeight / 2 - lineHeight, fullWidth - (4 * spacing), 0f)
        canvas.drawPath(mediumPath, paintMedium)

        darkPath.reset()
        darkPath.moveTo(fullWidth, 0f)
        darkPath.lineTo(fullWidth, fullHeight)
        // The dark band is 80dp wide at the bottom and 24dp wide at the top on a phone; it is
        // drawn second so it lies over the medium band.
        darkPath.lineTo(fullWidth - (5 * spacing), fullHeight)
        darkPath.quadTo(fullWidth, fullHeight / 2 - lineHeight, fullWidth - (1.5f * spacing), 0f)
        canvas.drawPath(darkPath, paintDark)

        if (isTablet) {
            flipMatrix.reset()
            flipMatrix.setRotate(180f, fullWidth / 2, fullHeight / 2)

            mediumPathMirror.reset()
            mediumPath.transform(flipMatrix, mediumPathMirror)
            canvas.drawPath(mediumPathMirror, paintMedium)

            darkPathMirror.reset()
            darkPath.transform(flipMatrix, darkPathMirror)
            canvas.drawPath(darkPathMirror, paintDark)
        }
    }

    /**
     * Converts dp to pixels using the display density; at density 2, dp(16f) returns 32f.
     */
    fun dp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
    }
}
