/*
 * Shows the user's rewards in a list that can be filtered to all, unused or used, and lets each
 * reward be marked used or unused. Rewards fetched from the network fill the rewards list. A
 * RewardsProcessor built from that list supplies the three filtered subsets, and updateFilter
 * copies the chosen subset into processedItems, the list handed to the adapter, before notifying
 * the adapter. Marking a reward changes it locally first, then sends the change to the server and
 * reverts it if the request fails. The layout switches between one and two columns as the view
 * width changes.
 */
package uk.valledor.nomify.fragments.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_rewards.*
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.Filter
import uk.valledor.nomify.models.rewards.Reward
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.processors.RewardsProcessor
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.Units

class RewardsFragment : BaseFragment() {
    override val barConfig: CustomBarConfig = CustomBarConfig(
        title = "My Rewards",
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = View.OnClickListener { baseActivity?.unwindFragment() },
    )

    /**
     * The three filters are single instances; updateFilter and backgroundMessage choose their
     * branch by comparing currentFilter against these fields, and any other filter falls to the
     * all branch.
     */
    private val filterAll: Filter = Filter("All")
    private val filterUnused: Filter = Filter("Unused")
    private val filterUsed: Filter = Filter("Used")

    var processor: RewardsProcessor? = null
    /**
     * Starts on unused, so the first load shows only rewards not yet redeemed.
     */
    var currentFilter = filterUnused
    lateinit var adapter: RewardsAdapter

    /**
     * Holds everything from the last successful fetch, while processedItems is the filtered subset
     * and is refilled in place, so the adapter keeps the same list object.
     */
    private val rewards = mutableListOf<Reward>()
    private val processedItems = mutableListOf<Reward>()

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "RewardFragment")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_rewards, container, false)
    }

    /**
     * Finds the reward by id rather than by reference; if it is no longer in rewards, for example
     * after a refresh replaced the list, the local change is skipped but the server request is
     * still sent.
     */
    private val isUsedChangeListener : (Reward,isUsed: Boolean) -> Unit = fun(reward: Reward, isUsed: Boolean) {
        val index = rewards.indexOfFirst { item ->
            reward.id == item.id
        }.takeUnless { it == -1 }

        index?.let { i ->
            rewards[i].isRedeemed = isUsed
            // Only the processor is rebuilt here, not the shown list, so the item stays where it
            // is under the current filter until the server answers.
            updateItemData()
        }

        Network.rewards.putRedeemed(
                reward.id,
                isUsed
        ) { networkResult ->
            if (!networkResult.isSuccess) {
                // revert the local change when the server rejects it
                val index = rewards.indexOfFirst { item ->
                    reward.id == item.id
                }.takeUnless { it == -1 }

                // On failure the flag goes back to its previous value, and both the processor and
                // the shown list are rebuilt.
                index?.let { i ->
                    rewards[i].isRedeemed = !isUsed
                    updateItems()
                }

                Snack.show(
                        view,
                        "Network Error: Reward Not Redeemed"
                )

                // Skips the refilter and the analytics call, so a rejected change is never logged
                // as a use.
                return@putRedeemed
            }

            // On success the list is refiltered, so under the Unused filter a reward just marked
            // used drops out at this point.
            updateFilter()

            if (isUsed) {
                NomAnalytics.logRewardUse(context, reward)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = RewardsAdapter(processedItems, isUsedChangeListener)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Runs on every layout pass; the width is converted to dp before the layout manager is
        // chosen.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener {
            setLayoutManager(Units.convertPixelsToDp(view.width, view.context))
        }

        recyclerView.emptyView = textViewEmpty

        recyclerView.addItemDecoration(
                RewardsSpacing(
                        view.resources.getDimension(R.dimen.award_card_margin).toInt()
                )
        )

        swipeRefreshLayout.setOnRefreshListener{
            // refresh
            refresh()
        }

        swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))

        textViewEmpty.visibility = if (rewards.isEmpty()) View.VISIBLE else View.GONE

        // Cleared before adding, so the filter view holds exactly these three whatever it held
        // before.
        filterView.filters.run {
            clear()
            addAll(
                    listOf(filterAll,filterUnused,filterUsed)
            )
        }

        filterView.listener = filterListener

        filterView.updateSelection(currentFilter)

        // initial refresh
        refresh()
    }

    private val filterListener = fun(filter: Filter){
        currentFilter = filter
        updateFilter()
    }

    /**
     * The refresh layout is reached null-safely because the response may arrive after the view is
     * gone; a null result only stops the spinner and leaves the current rewards and list
     * untouched.
     */
    private fun refresh() {
        Network.rewards.get { (result) ->
            // end refresh indicator
            swipeRefreshLayout?.isRefreshing = false

            result?.let { rewards ->

                this@RewardsFragment.rewards.clear()
                this@RewardsFragment.rewards.addAll(rewards)
                updateItems()
            }
        }
    }

    /**
     * Widths above 700 dp get a two-column grid and others a single column; for example 800 gives
     * a grid, while exactly 700 gives a list. The manager is replaced only when its type must
     * change, since this runs on every layout pass.
     */
    private fun setLayoutManager(width: Int) {
        // layout callbacks may still arrive after the view is gone
        if (recyclerView == null) {
            return
        }

        when {
            width > 700 -> {
                if (recyclerView.layoutManager !is GridLayoutManager) {
                    recyclerView.layoutManager = GridLayoutManager(context, 2)
                }
            }
            else -> if (recyclerView.layoutManager is GridLayoutManager) {
                recyclerView.layoutManager = LinearLayoutManager(context)
            }
        }
    }

    private fun updateItemData() {
        processor = RewardsProcessor(rewards)
    }

    private fun updateItems() {
        updateItemData()
        updateFilter()
    }

    /**
     * Before the first fetch the processor is null, so the list is shown empty; the empty-state
     * text always follows the current filter.
     */
    private fun updateFilter() {
        val filteredItems: List<Reward> = when(currentFilter){
            filterUnused -> processor?.unused
            filterUsed -> processor?.used
            else -> {
                processor?.all
            }
        } ?: listOf()

        processedItems.clear()
        processedItems.addAll(filteredItems)
        adapter.notifyDataSetChanged()

        textViewEmpty?.text = backgroundMessage(currentFilter)
    }

    private fun backgroundMessage(filter: Filter): String {
        return when(filter){
            filterUsed -> {
                "Your used rewards will appear here"
            }
            filterUnused -> {
                "Your unused rewards will appear here"
            }
            else -> {
                "Your rewards will appear here"
            }
        }
    }

    companion object {

        fun newInstance() = RewardsFragment()

    }
}
