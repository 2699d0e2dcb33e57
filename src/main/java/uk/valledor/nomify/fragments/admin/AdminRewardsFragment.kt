/*
 * An admin screen that lists reward inventories fetched from the network, lets the admin filter
 * them by vendor, load new rewards, and assign rewards to a user. refresh() fills `rewards`,
 * updateItems() rebuilds the processor and the vendor filters from it, and updateFilter() copies
 * the processor's result for `currentFilter` into `processedItems`, the list the adapter reads.
 * Child fragments report back through listeners that change `rewards` and then unwind to this
 * fragment. The lateinit `adapter` is set in onViewCreated before the first refresh, and
 * updateFilter needs it.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.fragment_rewards.*

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.more.RewardsSpacing
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.Filter
import uk.valledor.nomify.models.rewards.Reward
import uk.valledor.nomify.models.rewards.RewardInventory
import uk.valledor.nomify.models.rewards.Vendor
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.processors.AdminRewardsProcessor
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Units

class AdminRewardsFragment : BaseFragment() {

    companion object {
        fun newInstance() = AdminRewardsFragment()
    }

    var processor: AdminRewardsProcessor? = null

    lateinit var adapter: AdminRewardsAdapter

    /**
     * Null when the selected filter matches no vendor in `relevantVendors`, and passed to
     * processor.get as it is.
     */
    var currentFilter: Vendor? = null

    /**
     * When null, assigning first asks for a recipient through a people picker; when set, rewards
     * go straight to this user.
     */
    var user: User? = null

    private val filterAll = Filter("All")
    var filters: List<Filter> = listOf(filterAll)

    var relevantVendors: List<Vendor> = emptyList()

    private val rewards: MutableList<RewardInventory> = mutableListOf()

    /**
     * This is the list handed to the adapter, so it is cleared and refilled in place, never
     * replaced.
     */
    private val processedItems: MutableList<RewardInventory> = mutableListOf()

    private val filterListener: ((Filter) -> Unit) = {
        currentFilter = getVendor(it)
        updateFilter()
    }

    /**
     * Removes the assigned reward id from its inventory and rebuilds only the processor; filters
     * and the shown list change on the next updateFilter.
     */
    private val didAssignListener: ((String, RewardInventory) -> Unit) = { rewardId, reward ->
        rewards.indexOfOrNull(reward)?.let {
            rewards[it].rewards.removeAll { it == rewardId }
            updateItemData()
        }
        baseActivity?.unwindTo(this)
    }

    /**
     * An inventory matches on vendor, amount and currency together. A new reward with a matching
     * inventory only adds its id. Otherwise a new inventory is added and updateItems runs, so a
     * new vendor also gets its own filter.
     */
    private val didCreateListener: ((Reward) -> Unit) = { reward ->
        val index = rewards.indexOfFirst { it.vendor == reward.vendor && it.amount == reward.amount && it.currency == reward.currency }
        if (index != -1) {
            rewards[index].rewards.add(reward.id)
        } else {
            rewards.add(RewardInventory.makeFromReward(reward))
            updateItems()
        }
        baseActivity?.unwindTo(this)
    }

    /**
     * The picker is configured before it is presented, so the chosen user flows into
     * showAssignFragment.
     */
    private val assignClickListener: ((RewardInventory) -> Unit) = { reward ->

        if (user == null) {
            val peopleFragment = PeopleFragment.newInstance()
                .apply {
                    this.contactButtonsEnabled = false
                    this.title = "Select Reward Recipient"
                    this.userClickListener = {
                        showAssignFragment(reward, it)
                    }
                }

            baseActivity?.presentFragment(peopleFragment)
        } else {
            user?.let { showAssignFragment(reward, it) }
        }

    }

    private val loadClickListener: ((RewardInventory) -> Unit) = {
        showLoadFragment(it)
    }

    /**
     * Read each time the bar is built, so the title follows the current `user`.
     */
    override val barConfig: CustomBarConfig get() {
        return CustomBarConfig(
            title = if (user != null) "Reward ${user!!.firstname}" else "Manage Rewards",
            leftIcon = R.drawable.ic_arrow_left,
            rightIcon = R.drawable.ic_circle_plus,
            rightListener = View.OnClickListener {
                showLoadFragment(null)
            },
            leftListener = View.OnClickListener {
                baseActivity?.unwindFragment()
            }
        )
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "RewardFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rewards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = AdminRewardsAdapter(
            processedItems,
            assignClickListener,
            loadClickListener
        )

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Runs on every layout pass and turns the view width into dp to pick a layout manager.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener {
            setLayoutManager(Units.convertPixelsToDp(view.width, view.context))
        }

        recyclerView.emptyView = textViewEmpty

        recyclerView.addItemDecoration(RewardsSpacing(view.resources.getDimension(R.dimen.award_card_margin).toInt()))

        swipeRefreshLayout.setOnRefreshListener {
            refresh()
        }
        swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))

        // `rewards` is still empty at this point on a first creation, so the empty text shows
        // until refresh returns.
        textViewEmpty.visibility = if (rewards.isEmpty()) View.VISIBLE else View.GONE

        filterView.filters.clear()
        filterView.filters.addAll(filters)
        filterView.listener = filterListener
        filterView.updateSelection(filterAll)

        textViewEmpty?.text = "Your rewards will appear here"

        refresh()
    }

    /**
     * The spinner stops whatever the result. When `data` is null, the current list is kept
     * unchanged.
     */
    private fun refresh() {
        Network.rewards.getInventory {
            val (data, _) = it
            swipeRefreshLayout?.isRefreshing = false
            data?.let {
                rewards.clear()
                rewards.addAll(it)
                updateItems()
            }
        }
    }

    private fun setLayoutManager(dp: Int) {
        // The synthetic view can be null once the view is gone, yet layout callbacks may still
        // arrive.
        if (recyclerView == null) {
            return
        }

        // Two columns on wide screens, a single list otherwise
        when {
            // A width of 800 dp switches to a two-column grid, and 400 dp switches a grid back to
            // a list. Any other case leaves the manager as it is, so repeated layout passes don't
            // keep replacing it.
            dp > 700 -> if (recyclerView.layoutManager !is GridLayoutManager) recyclerView.layoutManager =
                GridLayoutManager(context, 2)
            recyclerView.layoutManager is GridLayoutManager -> recyclerView.layoutManager =
                LinearLayoutManager(context)
        }
    }

    private fun updateItemData() {
        processor = AdminRewardsProcessor(rewards)
    }

    private fun updateItems() {
        updateItemData()

        // Vendors are de-duplicated through a set, so this relies on Vendor equality, and are then
        // sorted by name.
        relevantVendors =
            rewards.mapNotNull { it.vendor }.toSet().sortedBy { it.name }

        // "All" always comes first, followed by one filter per vendor.
        filters = listOf(filterAll) + relevantVendors.map { makeFilter(it) }

        filterView?.filters?.clear()
        filterView?.filters?.addAll(filters)
        filterView?.updateFilters()


        updateFilter()
    }

    private fun updateFilter() {
        // With no processor yet, the list is shown empty.
        val data = processor?.get(currentFilter)
        processedItems.clear()
        processedItems.addAll(data ?: emptyList())
        adapter.notifyDataSetChanged()
    }

    private fun makeFilter(vendor: Vendor): Filter {
        return Filter(
            vendor.name,
            "${vendor.id}${vendor.name}"
        )
    }

    private fun getVendor(filter: Filter): Vendor? {
        return relevantVendors.find { filter.id == "${it.id}${it.name}" }
    }

    /**
     * A null reward opens the load screen to create a new reward rather than add to an existing
     * inventory.
     */
    private fun showLoadFragment(reward: RewardInventory?) {
        val rewardCreateFragment = AdminRewardLoadFragment.newInstance().apply {
            this.reward = reward
            this.didCreateListener = this@AdminRewardsFragment.didCreateListener
        }

        baseActivity?.presentFragment(rewardCreateFragment)
    }

    fun showAssignFragment(reward: RewardInventory, user: User) {
        val rewardAssignFragment = AdminRewardAssignFragment.newInstance(user, reward).apply {
            this.onRewardAssigned = didAssignListener
        }

        baseActivity?.presentFragment(rewardAssignFragment)
    }


}
