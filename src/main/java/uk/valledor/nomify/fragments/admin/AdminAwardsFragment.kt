/*
 * Shows an editable list of awards. Awards are fetched in onCreate and again on swipe-to-refresh,
 * and each fetch replaces the contents of items, which the adapter holds by reference. Tapping a
 * row or the bar's plus icon presents AdminAwardDetailFragment, for that award or a new one, and
 * hands it editListener. Its callbacks change items in place and send the matching notify call, so
 * the adapter redraws only the affected row.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_admin_awards.*
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.AdminAwardsAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.nominations.Award
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.views.SimpleDivider

class AdminAwardsFragment : BaseFragment() {

    companion object {
        fun newInstance(): AdminAwardsFragment {
            return AdminAwardsFragment()
        }
    }

    /**
     * Shared with the adapter by reference, so every change here has to be followed by a notify
     * call on adapter.
     */
    val items = mutableListOf<Award>()

    /**
     * Row taps return early when the fragment has no base activity; otherwise the tapped award
     * opens in the detail screen wired to editListener.
     */
    val adapter = AdminAwardsAdapter(items, { it ->
        val act = baseActivity ?: return@AdminAwardsAdapter
        val frag = AdminAwardDetailFragment.newInstance(it)
        frag.listener = editListener
        act.presentFragment(frag)
    })

    private val editListener: AdminAwardDetailFragment.Listener = object : AdminAwardDetailFragment.Listener {
        override fun didCreate(award: Award) {
            items.add(award)
            // The new award is appended, so its position is the last index: with three rows, the
            // add makes the size four and index three is inserted.
            adapter.notifyItemInserted(items.size - 1)
        }

        override fun didUpdate(award: Award) {
            // Matches by id, not by object identity; an id missing from the list gives -1 and the
            // update is dropped.
            val index = items.indexOfFirst { item -> item.id == award.id }

            if (index >= 0) {
                items[index] = award
                adapter.notifyItemChanged(index)
            }
        }

        override fun didDelete(award: Award) {
            val index = items.indexOfFirst { item -> item.id == award.id }

            if (index >= 0) {
                // Removing shifts the later rows up by one, which notifyItemRemoved tells the
                // adapter about.
                items.removeAt(index)
                adapter.notifyItemRemoved(index)
            }
        }
    }

    private val addButtonListener = View.OnClickListener {
        val act = baseActivity ?: return@OnClickListener
        val frag = AdminAwardDetailFragment.newInstance()
        frag.listener = editListener
        act.presentFragment(frag)
    }

    override val barConfig: CustomBarConfig = CustomBarConfig(
        title = "Awards",
        rightIcon = R.drawable.ic_plus,
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = View.OnClickListener {
            baseActivity?.unwindFragment()
        },
        rightListener = addButtonListener,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_admin_awards, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = null
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Until the first fetch ends, an empty list shows the spinner as its empty view.
        recyclerView.emptyView = progressSpinner
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener { refreshData() }
        swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))
        recyclerView.addItemDecoration(SimpleDivider(recyclerView.context))
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "AdminAwardsFragment")
    }

    fun refreshData() {
        // The callback's list shadows the field, hence this.items below, and a null list keeps the
        // rows already shown while the spinners still stop. Views are reached with safe calls
        // because the reply can come when the fragment has no view, since the first fetch starts
        // in onCreate before onCreateView.
        Network.nominations.getAwards(true) { (items, _) ->
            swipeRefreshLayout?.isRefreshing = false
            progressSpinner?.visibility = View.GONE
            // Once loading has finished, an empty list shows the empty-state layout instead of the spinner
            recyclerView?.emptyView = layoutEmpty

            if (items != null) {
                this.items.clear()
                this.items.addAll(items)
                adapter.notifyDataSetChanged()
            }
        }
    }
}
