/*
 * Draws a solid filled rectangle from the left edge across a fraction of the view's width, in a
 * chosen colour. Setting progress only triggers a redraw. Setting color rebuilds the fill paint
 * first and then redraws, so onDraw always paints with the current colour.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.properties.Delegates

class NomProgressBar : View {
    var progress by Delegates.observable(0f) { _, _, _ ->
        this.invalidate()
    }

    var color by Delegates.observable(Color.BLACK) { _, _, _ ->
        this.paint = this.makePaint()
        this.invalidate()
    }

    /**
     * Must stay declared after color, because makePaint reads color while the view is being
     * constructed.
     */
    internal var paint: Paint = this.makePaint()

    //region Constructors

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    //endregion

    //region Drawing

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Progress is taken as a fraction of the width: for example, a width of 200 px and a
        // progress of 0.25 fill the leftmost 50 px at full height.
        canvas.drawRect(0f, 0f, this.width * this.progress, this.height.toFloat(), this.paint)
    }

    internal fun makePaint(): Paint {
        val paint = Paint(0)
        paint.color = color
        paint.style = Paint.Style.FILL
        return paint
    }

    //endregion
}
