/*
 * Snap helper that limits fling distance by running a decelerating Scroller fling from the origin
 * with both axes bounded to ±750 pixels.
 */
package uk.valledor.nomify.views

import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class StarSnapHelper : LinearSnapHelper() {


    private var scroller: Scroller? = null

    private val min = -750
    private val max = 750

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        scroller = Scroller(recyclerView?.context, DecelerateInterpolator())
        super.attachToRecyclerView(recyclerView)
    }

    override fun calculateScrollDistance(velocityX: Int, velocityY: Int): IntArray {

        val out = IntArray(2)

        // A fling that would travel 2000 px ends at 750. Before attachToRecyclerView, scroller is
        // null and the distance is 0, 0.
        scroller?.fling(0, 0, velocityX, velocityY, min, max, min, max)

        out[0] = scroller?.finalX ?: 0
        out[1] = scroller?.finalY ?: 0

        return out

    }


}
