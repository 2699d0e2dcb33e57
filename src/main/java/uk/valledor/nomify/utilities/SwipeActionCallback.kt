/*
 * Lets RecyclerView rows be swiped left or right and draws what the swipe reveals. For each row,
 * actionCallback is asked which SwipeAction applies, and a null answer disables swiping on that
 * row. While the row moves, a rectangle in the action's colour fills the exposed strip and the
 * action's label is drawn near the revealed edge. When the swipe completes, didSwipe is called
 * with the row's position and holder. Drag directions are 0, so only swiping is enabled.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.text.TextPaint
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor

/**
 * Implements swipe actions for the given recycler view.
 */
class SwipeActionCallback(context: Context, private val actionCallback: (Int, RecyclerView.ViewHolder) -> SwipeAction?) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    /**
     * Convenience constructor whereby the same action set will be used for every position.
     */
    constructor(context: Context, swipeAction: SwipeAction) : this(context, { _, _ -> swipeAction })

    /**
     * Horizontal inset, 16dp in pixels, between the label and the item edge it is aligned to.
     */
    private val margin = Units.convertDpToPixel(16, context)
    private val icon = ContextCompat.getDrawable(context, R.drawable.ic_delete)!!.apply {
        mutate().colorFilter = PorterDuffColorFilter(context.getThemeColor(R.attr.textLight), PorterDuff.Mode.SRC_ATOP)
    }
    /**
     * One paint is shared by every row, and its colour is overwritten on each draw from the
     * current action.
     */
    private val textPaint: TextPaint by lazy {
        TextPaint().apply {
            isAntiAlias = true
            textSize = Units.convertDpToPixel(14, context).toFloat()
            style = Paint.Style.FILL
            typeface = ResourcesCompat.getFont(context, R.font.nunito_sans_light)
        }
    }

    /**
     * Returning 0 makes ItemTouchHelper ignore swipes on rows without an action; otherwise the
     * LEFT or RIGHT directions passed to the constructor apply.
     */
    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return if (actionCallback(viewHolder.adapterPosition, viewHolder) == null) {
            0
        } else {
            super.getSwipeDirs(recyclerView, viewHolder)
        }
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The action is looked up again at swipe time rather than cached from getSwipeDirs, so it
        // matches the row's current position.
        val action = actionCallback(viewHolder.adapterPosition, viewHolder) ?: return
        action.didSwipe(viewHolder.adapterPosition, viewHolder)
    }

    override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
    ) {
        // The default behaviour translates the item view by dX, which exposes the strip that the
        // background below fills.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        val itemView = viewHolder.itemView
        val adapterPosition = viewHolder.adapterPosition
        // A holder without a valid adapter position, for example while it is being removed after a
        // swipe, gets no background or label.
        if (adapterPosition < 0) return

        val action = actionCallback(adapterPosition, viewHolder) ?: return

        val background = ColorDrawable(action.backgroundColor ?: recyclerView.context.getThemeColor(R.attr.error))
        textPaint.color = action.textColor ?: recyclerView.context.getThemeColor(R.attr.textLight)

        // Text baseline is the vertical centre pushed down by a third of the text size, roughly
        // centring the glyphs: top 100, height 80 and textSize 42 give 100 + 40 + 13.86 = 153.86.
        val y = itemView.top + itemView.height / 2 + (textPaint.textSize * 0.33f)
        val x: Int

        when {
            // Swiping right with dX 120 fills left..left+120, and the label is left-aligned at
            // left+margin.
            dX > 0 -> {
                x = itemView.left + margin
                textPaint.textAlign = Paint.Align.LEFT
                background.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
            }
            // dX is negative here, so right+dX lies left of the right edge: dX -120 fills
            // right-120..right.
            dX < 0 -> {
                x = itemView.right - margin
                textPaint.textAlign = Paint.Align.RIGHT
                background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
            }
            else -> {
                // At rest, zero-sized bounds make the background draw nothing.
                x = 0
                background.setBounds(0, 0, 0, 0)
            }
        }

        background.draw(c)
        c.drawText(action.text, x.toFloat(), y, textPaint)
    }
}
