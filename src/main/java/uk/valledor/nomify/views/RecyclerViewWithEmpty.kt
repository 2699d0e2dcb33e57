/*
 * A RecyclerView that shows emptyView while its adapter has no content and hides it otherwise.
 * setAdapter registers the observer and runs the check once. After that, a full change, a range
 * insert or a range removal reruns it. The check is skipped while emptyView or the adapter is
 * null, so an emptyView set after the adapter keeps its visibility until the next notification.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.utilities.SectionedAdapter

class RecyclerViewWithEmpty : RecyclerView {

    var emptyView: View? = null

    /**
     * Range inserts and removals update the empty view as onChanged does.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()

        override fun onChanged() {
            val emptyView = this@RecyclerViewWithEmpty.emptyView
            val adapter = this@RecyclerViewWithEmpty.adapter

            if (adapter != null && emptyView != null) {
                // && binds tighter than ||, so a SectionedAdapter that reports isEmpty counts as
                // empty even with a nonzero itemCount, and any adapter with zero items counts as
                // empty.
                if (adapter is SectionedAdapter<*, *> && adapter.isEmpty() || adapter.itemCount == 0) {
                    emptyView.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.GONE
                }
            }
        }
    }

    //region Constructors

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    //endregion

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        // Sets the initial visibility at once, rather than waiting for the first data
        // notification.
        observer.onChanged()
    }
}
