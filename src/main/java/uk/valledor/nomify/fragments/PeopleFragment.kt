/*
 * Shows a list of users, either as the full list split into sections with filter chips or as flat
 * search results. When the search box is blank, `Network.profile.getAll` loads everyone. The
 * result is passed through `userFilter` and stored in `items`, and `updateItems` then builds a
 * `UserProcessor` and the chip list from it. `updateFilter` asks that processor for the current
 * filter's sections. It copies them into `processedItems` and `sectionNames`, which the adapter
 * holds by reference, so both lists must be changed in place and followed by
 * `notifyDataSetChanged`. Typed search text switches to a query request whose results go straight
 * into the adapter as one section without headers.
 */
package uk.valledor.nomify.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_people.*
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.adapters.PeopleAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.Filter
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.processors.UserProcessor
import uk.valledor.nomify.utilities.AfterTextChangedWatcher
import uk.valledor.nomify.utilities.ContactHelper
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.views.FilterView
import uk.valledor.nomify.views.SearchView
import uk.valledor.nomify.views.SimpleDivider

class PeopleFragment : BaseFragment() {

    companion object {
        fun newInstance() = PeopleFragment()
    }

    /**
     * The last full load after `userFilter`. It feeds the processor and the chips. Search results
     * never replace it.
     */
    var items: List<User>? = null

    /**
     * Sent as the first argument of the next full `getAll` call. It is cleared once a full load
     * returns.
     */
    var forceRefresh = false

    var includeOwnProfile = false

    var isMultipleSelectionEnabled = false

    private var processor: UserProcessor? = null
    
    var userClickListener: (User) -> Unit = {
        hostActivity.showProfile(it)
    }

    /**
     * Receives the live `selectedUsers` set itself, not a copy.
     */
    var selectionChangeListener: (Set<User>) -> Unit = {}

    var contactButtonsEnabled = true

    /**
     * Shared with the adapter. Membership is checked by user id in `userClickListenerWrapper`.
     */
    val selectedUsers = mutableSetOf<User>()

    var title = "People"

    var isPreregEnabled = true

    /**
     * Applied to both full-list and search results before they reach the adapter.
     */
    var userFilter: (User) -> Boolean = { true }

    private val hostActivity: BaseFragmentActivity
        get() = activity as BaseFragmentActivity

    /**
     * In selection mode a tap toggles the user. `removeAll` returns true when a user with the same
     * id was present, for example when id 5 is tapped a second time. Only when nothing was removed
     * is the user added.
     */
    private val userClickListenerWrapper: (User) -> Unit = { user ->
        if (isMultipleSelectionEnabled) {
            if (!selectedUsers.removeAll { it.id == user.id }) {
                selectedUsers.add(user)
            }
            selectionChangeListener(selectedUsers)
        } else {
            userClickListener(user)
        }
    }

    /**
     * Opens the add-user screen. On submit, the new user goes to `userClickListener`. For admins
     * only, it is also appended locally and the sections and chips are rebuilt.
     */
    private val createClickListener: () -> Unit = {
        hostActivity.presentFragment(UserAddFragment.newInstance().apply {
            this.submitListener = { user ->
                this@PeopleFragment.userClickListener(user)

                if (SessionData.user?.isAdmin == true) {
                    forceRefresh = true

                    // Builds a new list instead of changing the old one. When `items` is null, the
                    // result holds just the new user.
                    items = (items?.toMutableList() ?: mutableListOf()).apply {
                        add(user)
                    }

                    updateItems()
                }
            }
        })
    }

    /**
     * The back arrow appears only when the host can unwind. The plus icon appears only while
     * `isPreregEnabled` is set.
     */
    override val barConfig: CustomBarConfig
        get() = CustomBarConfig(
            title = title,
            leftIcon = if (hostActivity.canUnwindFragment()) R.drawable.ic_arrow_left else null,
            leftListener = {
                hostActivity.unwindFragment()
            },
            rightIcon = if (isPreregEnabled) {
                R.drawable.ic_circle_plus
            } else {
                null
            },
            rightListener = {
                createClickListener()
            }
        )

    /**
     * Kept so that `onRequestPermissionsResult` can place the call after the permission prompt.
     */
    private var userToCall: User? = null

    private val phoneListener: (User) -> Unit = userToCall@{
        userToCall = it

        ContactHelper.presentPhoneDialog(
            this@PeopleFragment,
            it
        ) {
            call(it)
        }
    }

    private val filterAll = Filter("All")
    private val filterInactive = Filter("Inactive")

    private var currentFilter: UserProcessor.FilterType = UserProcessor.FilterType.All

    /**
     * `ACTION_CALL` starts the call directly, without opening the dialer first.
     */
    private fun call(phone: String) {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:$phone")
        startActivity(callIntent)
    }

    private val relevantDepartments = mutableListOf<Department>()

    /**
     * Department chips are matched to `relevantDepartments` by id. A chip whose id matches no
     * department falls back to `All`.
     */
    private val filterListener: (Filter) -> Unit = {
        currentFilter = when {
            it == filterAll -> UserProcessor.FilterType.All
            it == filterInactive -> UserProcessor.FilterType.Inactive
            else -> {
                relevantDepartments.find { d ->
                    d.id == it.id
                }?.let {
                    UserProcessor.FilterType.Dept(it)
                } ?: UserProcessor.FilterType.All
            }
        }

        updateFilter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter receives the same list and set objects that `updateFilter`, `refreshData`
        // and the click wrapper later change in place.
        adapter = PeopleAdapter(
            processedItems,
            sectionNames,
            selectedUsers,
            contactButtonsEnabled,
            userClickListenerWrapper,
            createClickListener,
            phoneListener,
            isPreregEnabled
        )

        // This runs before `onCreateView`, so `searchView` is still null. The safe-call chain
        // gives null, and the full list is requested.
        refreshData()
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "PeopleFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_people, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            SimpleDivider(recyclerView.context)
        )

        // Passing true makes the first `getAll` argument true even when `forceRefresh` is false.
        swipeRefreshLayout.setOnRefreshListener {
            refreshData(true)
        }
        swipeRefreshLayout.setColorSchemeColors(
            view.context.getThemeColor(R.attr.primaryDark)
        )

        // Every text change sends a new request. A blank result returns to the full list.
        searchView
            .editText
            .addTextChangedListener(AfterTextChangedWatcher {
                refreshData()
            })

        filterView.listener = filterListener
        // The listener is set before the selection, so `All` is selected on the chip view.
        filterView.updateSelection(filterAll)

        // Rebuilds the chips from any `items` already loaded. Before the first load it leaves
        // everything empty.
        updateItems()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            Params.REQUEST_PHONE_PERMISSION -> {
                // Calls when any entry in the results is granted. The number is read again from
                // `userToCall`.
                if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                    userToCall?.phone?.let {
                        call(it)
                    }
                }
            }
        }
    }

    private lateinit var adapter: PeopleAdapter

    /**
     * Chooses between a full load and a search by the current text in the search box.
     */
    private fun refreshData(isSwipeRefresh: Boolean = false) {
        val searchValue = searchView
            ?.editText
            ?.text

        if (searchValue.isNullOrBlank()) {
            Network.profile.getAll(
                forceRefresh || isSwipeRefresh,
                includeOwnProfile
            ) { (result) ->
                result?.let {
                    adapter.useHeaders = true

                    items = it
                        .filter(userFilter)

                    forceRefresh = false

                    updateItems()
                }

                // The callback may run after the view is gone, hence the safe call.
                swipeRefreshLayout?.isRefreshing = false
            }
        } else {
            // Set so that clearing the search reloads the full list with a true first argument.
            forceRefresh = true
            Network.profile.getAll(
                searchView
                    ?.editText
                    ?.text
                    .toString()
            ) { (result) ->
                result?.let {
                    // Search results are shown as one flat section, with headers turned off.
                    adapter.useHeaders = false

                    processedItems.clear()
                    processedItems.add(
                        it.filter(userFilter)
                    )

                    adapter.notifyDataSetChanged()
                }

                swipeRefreshLayout?.isRefreshing = false
            }
        }
    }

    private fun updateItems() {
        // A null `items` leaves `processor` null, which `updateFilter` turns into an empty list.
        processor = items?.let {
            UserProcessor(
                it
            )
        }

        relevantDepartments.clear()
        // Removes duplicate departments with `toSet`, then drops nulls and sorts by name.
        relevantDepartments.addAll(
            items?.map { it.department }
                ?.toSet()
                ?.filterNotNull()
                ?.sortedBy { it.name }
                .orEmpty()
        )

        // Example: two users in Sales, one in Admin and one inactive user give the chips All,
        // Inactive, Admin, Sales. A department with a null name gets no chip.
        val relevantFilters = listOf(filterAll)
            .plus(
                if (items?.any { !it.isActive } == true) {
                    listOf(filterInactive)
                } else {
                    listOf()
                }
            )
            .plus(
                relevantDepartments.mapNotNull {
                    it.name?.let { name ->
                        Filter(name, it.id)
                    }
                }
            )

        // `filterView` is null before the view exists or after it is destroyed.
        filterView
            ?.filters
            ?.clear()

        filterView
            ?.filters
            ?.addAll(relevantFilters)

        filterView?.updateFilters()

        updateFilter()
    }

    private val processedItems = mutableListOf<List<User>>()
    private val sectionNames = mutableListOf<String>()

    private fun updateFilter() {
        // Rebuilds the sections for `currentFilter` from the processor and refreshes the adapter.
        val filtered = processor?.get(currentFilter)

        processedItems.clear()
        sectionNames.clear()
        processedItems.addAll(filtered?.items.orEmpty())
        sectionNames.addAll(filtered?.names.orEmpty())

        adapter.notifyDataSetChanged()
    }
}
