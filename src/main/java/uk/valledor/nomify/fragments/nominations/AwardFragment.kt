/*
 * Shows a screen of awards fetched from the network, laid out as a one-column list or a two-column
 * grid depending on the view's width in dp. The fragment owns the award list and hands that same
 * instance to an AwardAdapter once the view exists. refresh then replaces the list's contents in
 * place and notifies the adapter. A global layout listener re-checks the width after layout passes
 * and swaps layout managers only when the 700 dp threshold is crossed, while a Spacing decoration
 * pads each card.
 */
package uk.valledor.nomify.fragments.nominations

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.AwardAdapter
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.nominations.Award
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Units
import uk.valledor.nomify.views.RecyclerViewWithEmpty

class AwardFragment : BaseFragment() {

    companion object {
        fun newInstance() = AwardFragment()
    }

    override val barConfig: CustomBarConfig = CustomBarConfig(
        title = "Awards",
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = {
            baseActivity?.unwindFragment()
        }
    )

    /**
     * Shared with the adapter by reference, so refresh clears and refills it rather than assigning
     * a new list.
     */
    val awards = mutableListOf<Award>()
    /**
     * Assigned in onViewCreated before refresh runs, because the network callback calls
     * notifyDataSetChanged on it.
     */
    lateinit var adapter: AwardAdapter

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "AwardFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_award, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = AwardAdapter(awards)
        getView()?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.adapter = adapter
        getView()?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(context)

        // Switch between list and grid depending on the available width
        getView()?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.viewTreeObserver?.addOnGlobalLayoutListener {
            val width: Int = view.width
            val dp: Int = Units.convertPixelsToDp(width, view.context)
            // Layout passes repeat, so setLayoutManager checks the current manager type and only
            // replaces it when the mode actually changes, keeping the scroll state otherwise.
            setLayoutManager(dp)
        }


        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)
            .emptyView = requireView().findViewById<TextView>(R.id.textViewEmpty)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).addItemDecoration(
            Spacing(
                view.resources.getDimension(R.dimen.award_card_margin).toInt()
            )
        )
        // Set once here from the current list; later emptiness changes are left to the
        // RecyclerViewWithEmpty's emptyView link.
        requireView().findViewById<TextView>(R.id.textViewEmpty).visibility =
            if (awards.isEmpty()) View.VISIBLE else View.GONE
        refresh()
    }

    private fun refresh() {
        // A null awardList leaves the existing items and adapter untouched.
        Network.nominations.getAwards { (awardList) ->
            awardList?.let {
                this.awards.clear()
                this.awards.addAll(awardList)
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun setLayoutManager(dp: Int) {
        if (getView()?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView) == null) return
        // For example, 720 dp switches to a 2-column grid, while exactly 700 dp stays on the
        // linear list.
        if (dp > 700) {
            if (getView()?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.layoutManager !is GridLayoutManager) {
                getView()?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.layoutManager = GridLayoutManager(context, 2)
            }
        } else {
            if (getView()?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.layoutManager is GridLayoutManager) {
                getView()?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(context)
            }
        }
    }

    // Spaces cards on top and sides; only the last card gets a bottom margin
    class Spacing(val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.top = space
            outRect.left = space
            outRect.right = space
            // With 5 items, only adapter position 4 matches 5 - 1 and gets the bottom space.
            if (parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1) {
                outRect.bottom = space
            }
        }
    }

}
