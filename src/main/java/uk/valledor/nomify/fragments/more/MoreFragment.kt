/*
 * Builds the More tab's menu from Config.standard and sends row taps to destination screens. The
 * rows are grouped into sections, and a section gets a header only when at least one of its rows
 * is enabled. onCreate builds the row list and adapter once, and onViewCreated attaches the
 * adapter and sets the unread notification count. After the first layout it may show a tutorial
 * that finds row views by adapter position. onResume consumes a pending holiday id by opening the
 * holiday admin screen, and logout either navigates to login or offers a retry.
 */
package uk.valledor.nomify.fragments.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_more.*
import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.adapters.MoreAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.admin.AdminAwardsFragment
import uk.valledor.nomify.fragments.admin.AdminDepartmentsFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayTypesFragment
import uk.valledor.nomify.fragments.admin.AdminNominationSettingsFragment
import uk.valledor.nomify.fragments.admin.AdminRewardsFragment
import uk.valledor.nomify.fragments.admin.AppSettingsFragment
import uk.valledor.nomify.fragments.admin.CompanySettingsFragment
import uk.valledor.nomify.fragments.holiday.HolidayPlannerFragment
import uk.valledor.nomify.fragments.holiday.ToilListFragment
import uk.valledor.nomify.fragments.home.NotificationFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.Link
import uk.valledor.nomify.models.internal.MoreItem
import uk.valledor.nomify.models.internal.MoreRow
import uk.valledor.nomify.models.internal.MoreSectionHeader
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.Navigator
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.TutorialHelper
import uk.valledor.nomify.views.SimpleDivider

class MoreFragment : BaseFragment() {

    companion object {
        fun newInstance(): MoreFragment {
            return MoreFragment()
        }
    }

    private lateinit var adapter: MoreAdapter

    /**
     * Pending holiday to open, set from outside this class; onResume passes it to holidayFragment
     * once and then clears it, so a later resume does not reopen the screen.
     */
    var navigationHolidayId: String? = null

    /**
     * Read by generateRows during onCreate, so menu rows reflect the config as it stood then;
     * later config changes appear only when the fragment is created again.
     */
    val config = Config.standard

    override val barConfig = CustomBarConfig(title = "More")

    /**
     * Each destination is created on its first tap, and that same instance is handed to
     * presentFragment on every later tap of its row.
     */
    private val holidayFragment: AdminHolidayFragment by lazy { AdminHolidayFragment.newInstance() }
    private val awardsFragment: AdminAwardsFragment by lazy { AdminAwardsFragment.newInstance() }
    private val departmentsFragment: AdminDepartmentsFragment by lazy { AdminDepartmentsFragment.newInstance() }
    private val nominationsFragment: AdminNominationSettingsFragment by lazy { AdminNominationSettingsFragment.newInstance() }
    private val problemFragment: ProblemFragment by lazy { ProblemFragment.newInstance() }
    private val documentsFragment: DocumentsFragment by lazy { DocumentsFragment.newInstance() }
    private val exportFragment: CalendarExportFragment by lazy { CalendarExportFragment.newInstance() }
    private val rewardsFragment: RewardsFragment by lazy { RewardsFragment.newInstance() }
    private val appSettingsFragment: AppSettingsFragment by lazy { AppSettingsFragment.newInstance() }
    private val companySettingsFragment: CompanySettingsFragment by lazy { CompanySettingsFragment.newInstance() }
    private val employeeAccessFragment: EmployeeAccessFragment by lazy { EmployeeAccessFragment.newInstance() }
    private val rewardsAdminFragment: AdminRewardsFragment by lazy { AdminRewardsFragment.newInstance() }
    private val holidayPlannerFragment: HolidayPlannerFragment by lazy { HolidayPlannerFragment.newInstance() }
    private val notificationsFragment: NotificationFragment by lazy { NotificationFragment.newInstance() }
    private val privacyFragment: PrivacyFragment by lazy { PrivacyFragment.newInstance() }
    private val locationsFragment: LocationsFragment by lazy { LocationsFragment.newInstance() }
    private val dataImportFragment: DataImportFragment by lazy { DataImportFragment.newInstance() }
    private val holidayTypesFragment: AdminHolidayTypesFragment by lazy { AdminHolidayTypesFragment.newInstance() }
    /**
     * Single-selection people picker limited to users whose myApprovee is true; tapping one opens
     * that user's ToilListFragment.
     */
    private val toilFragment: PeopleFragment by lazy { PeopleFragment.newInstance().apply {
        isMultipleSelectionEnabled = false
        contactButtonsEnabled = false
        title = "Select Recipient"
        isPreregEnabled = false
        forceRefresh = true
        userFilter = { user -> user.myApprovee }
        userClickListener = { user ->
            val frag = ToilListFragment.newInstance(user)
            baseActivity?.presentFragment(frag)
        }
    } }

    /**
     * Each optional section is gathered into a temporary list and copied in only if non-empty, so
     * an empty section leaves no header. Inside the inner apply blocks, plain this is the
     * temporary list, and the rows@ label reaches the result list. Example: with only
     * config.holiday.toil true in the holiday group, the output gains a "Holiday" header followed
     * by TOIL. Headers with an empty title separate groups without a label.
     */
    private fun generateRows(): MutableList<MoreItem> = mutableListOf<MoreItem>().apply rows@{

        if (config.profile.isActive) {
            add(MoreSectionHeader(""))
            add(MoreRow.PROFILE)
        }

        if (config.more.menu.notifications) {
            add(MoreSectionHeader(""))
            add(MoreRow.NOTIFICATIONS)
        }

        mutableListOf<MoreItem>().apply {
            if (config.posts.isActive || config.events.isActive) add(MoreRow.DOCUMENTS)
            if (config.rewards.isActive) add(MoreRow.REWARDS)

            // A header is added only when at least one row in this group is enabled.
            if (isNotEmpty()) {
                this@rows.add(MoreSectionHeader(""))
                this@rows.addAll(this)
            }
        }

        mutableListOf<MoreItem>().apply {
            if (config.more.menu.admin.holiday) add(MoreRow.ADMIN_HOLIDAY)
            if (config.holiday.toil) add(MoreRow.TOIL)
            if (config.holiday.isActive || config.events.isActive) add(MoreRow.CALENDAR_EXPORTS)
            if (config.holiday.planner) add(MoreRow.HOLIDAY_PLANNER)

            if (isNotEmpty()) {
                this@rows.add(MoreSectionHeader("Holiday"))
                this@rows.addAll(this)
            }
        }

        mutableListOf<MoreItem>().apply {
            if (config.more.menu.admin.departments) add(MoreRow.ADMIN_DEPARTMENTS)
            if (config.more.menu.admin.nominations) add(MoreRow.ADMIN_NOMINATIONS)
            if (config.more.menu.admin.awards) add(MoreRow.ADMIN_AWARDS)
            if (config.more.menu.admin.rewards) add(MoreRow.ADMIN_REWARDS)
            if (config.locations.isActive) add(MoreRow.ADMIN_LOCATIONS)

            if (isNotEmpty()) {
                this@rows.add(MoreSectionHeader("Admin"))
                this@rows.addAll(this)
            }
        }

        mutableListOf<MoreItem>().apply {
            if (config.more.menu.companySettings.app) add(MoreRow.APP_SETTINGS)
            if (config.more.menu.companySettings.general) add(MoreRow.COMPANY_SETTINGS)
            if (config.more.menu.companySettings.access) add(MoreRow.EMPLOYEE_ACCESS)
            if (config.more.menu.companySettings.`import`) add(MoreRow.DATA_IMPORTS)
            if (config.holiday.customLeaveTypes) add(MoreRow.HOLIDAY_TYPES)

            if (isNotEmpty()) {
                this@rows.add(MoreSectionHeader("Company & App Settings"))
                this@rows.addAll(this)
            }
        }

        // Links whose link text is blank are dropped, so a company list of only blank links
        // produces no "Company Links" header.
        mutableListOf<MoreItem>().apply {
            config.more.menu.company.forEach { link ->
                if (link.link.isNotBlank()) add(link)
            }

            if (isNotEmpty()) {
                this@rows.add(MoreSectionHeader("Company Links"))
                this@rows.addAll(this)
            }
        }

        // App links are added as given, with no blank check.
        if (config.more.menu.app.isNotEmpty()) {
            add(MoreSectionHeader("Nomify Links"))
            config.more.menu.app.forEach { add(it) }
        }

        // Report problem and privacy are always listed, help only when its flag is set, and logout
        // always sits last in its own section.
        add(MoreSectionHeader(""))
        add(MoreRow.REPORT_PROBLEM)
        if (config.more.menu.help) add(MoreRow.HELP)
        add(MoreRow.PRIVACY)

        add(MoreSectionHeader(""))
        add(MoreRow.LOGOUT)
    }

    /**
     * MoreRow values are matched by equality and any Link by type, which opens it in a new
     * WebFragment each time; an item matching no branch does nothing.
     */
    private val clickListener: (MoreItem) -> Unit = { item ->

        when (item) {
            MoreRow.PROFILE -> activity?.showProfile()
            MoreRow.LOGOUT -> logout()
            MoreRow.ADMIN_HOLIDAY -> baseActivity?.presentFragment(holidayFragment)
            MoreRow.ADMIN_AWARDS -> baseActivity?.presentFragment(awardsFragment)
            MoreRow.ADMIN_DEPARTMENTS -> baseActivity?.presentFragment(departmentsFragment)
            MoreRow.ADMIN_NOMINATIONS -> baseActivity?.presentFragment(nominationsFragment)
            MoreRow.REPORT_PROBLEM -> baseActivity?.presentFragment(problemFragment)
            MoreRow.DOCUMENTS -> baseActivity?.presentFragment(documentsFragment)
            MoreRow.CALENDAR_EXPORTS -> baseActivity?.presentFragment(exportFragment)
            MoreRow.REWARDS -> baseActivity?.presentFragment(rewardsFragment)
            MoreRow.APP_SETTINGS -> baseActivity?.presentFragment(appSettingsFragment)
            MoreRow.COMPANY_SETTINGS -> baseActivity?.presentFragment(companySettingsFragment)
            MoreRow.EMPLOYEE_ACCESS -> baseActivity?.presentFragment(employeeAccessFragment)
            MoreRow.ADMIN_REWARDS -> baseActivity?.presentFragment(rewardsAdminFragment)
            MoreRow.TOIL -> baseActivity?.presentFragment(toilFragment)
            MoreRow.HOLIDAY_PLANNER -> baseActivity?.presentFragment(holidayPlannerFragment)
            // When the host is a MainActivity with notifications, those are passed in before
            // presenting; otherwise the fragment is presented with whatever notifications it
            // already holds.
            MoreRow.NOTIFICATIONS -> {
                (activity as? MainActivity)?.notifications?.apply {
                    notificationsFragment.setNotifications(this)
                }
                baseActivity?.presentFragment(notificationsFragment)
            }
            MoreRow.PRIVACY -> baseActivity?.presentFragment(privacyFragment)
            MoreRow.ADMIN_LOCATIONS -> baseActivity?.presentFragment(locationsFragment)
            MoreRow.DATA_IMPORTS -> baseActivity?.presentFragment(dataImportFragment)
            MoreRow.HOLIDAY_TYPES -> baseActivity?.presentFragment(holidayTypesFragment)
            is Link -> baseActivity?.presentFragment(WebFragment.newInstance(item))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the adapter is created here rather than in onViewCreated, the same adapter and
        // row list are reused when the view is recreated.
        adapter = MoreAdapter(generateRows(), clickListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = LinearLayoutManager(context)

        recyclerView.adapter = adapter

        recyclerView.addItemDecoration(SimpleDivider(recyclerView.context))

        // Falls back to 0 unread when the host activity is not a MainActivity.
        val unreadCount = (activity as? MainActivity)?.notificationUnreadCount ?: 0
        adapter.notificationCount = unreadCount

        // Wait for the first layout before showing the tutorial, so that the rows
        // it points at have views in the recycler view.
        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Only the STAFFLEAVE flavor shows this tutorial, and only while moreTutorialShown
                // is false. If activity is null, the early return skips the removal below, so the
                // check runs again on the next layout.
                if (App.flavor == Flavor.STAFFLEAVE && !TutorialHelper.moreTutorialShown) {
                    TutorialHelper.show(tutorial, activity ?: return)
                    TutorialHelper.moreTutorialShown = true
                }
                // The listener removes itself after it first completes, so the tutorial check runs
                // at most once per view creation.
                recyclerView.removeOnLayoutChangeListener(this)
            }
        }

        recyclerView.addOnLayoutChangeListener(listener)
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "MoreFragment")

        // Opening the holiday admin screen through the click listener shares the same path as a
        // user tap, and clearing the id afterwards makes the navigation happen once.
        navigationHolidayId?.let {
            holidayFragment.navigationHolidayId = it
            clickListener(MoreRow.ADMIN_HOLIDAY)
            navigationHolidayId = null
        }
    }

    /**
     * Evaluated on first access, which happens in the layout listener, so each row view is looked
     * up only once, at that moment. A row that is absent from the menu or not laid out yet gives a
     * null view for its item.
     */
    val tutorial: List<TutorialHelper.Item> by lazy {
        listOf(
            TutorialHelper.Item(
                viewForRow(MoreRow.NOTIFICATIONS),
                "Notifications",
                if (SessionData.isAdmin()) "Your notifications will let you know who’s requested leave, as well as inform you if your own requests have been accepted or rejected"
                else "Your notifications will inform you if your leave request has been accepted or rejected",
                true
            ),

            TutorialHelper.Item(
                viewForRow(MoreRow.CALENDAR_EXPORTS),
                "Calendar Exports",
                "If you want to import a live iCal feed into your favourite calendar such as Google Calendar or Outlook, simply copy a link by tapping into this section",
                true
            ),

            TutorialHelper.Item(
                viewForRow(MoreRow.COMPANY_SETTINGS),
                "Company Settings",
                "As an administrator you have additional settings where you can setup your company’s profile and manage basic holiday settings. You can also authorise which email domains & addresses can join your team.",
                true
            ),

            TutorialHelper.Item(
                viewForRow(MoreRow.ADMIN_DEPARTMENTS),
                "Your Departments",
                "You can manage your departments here, and soon you'll also be able to manage custom leave types",
                true
            ),

            TutorialHelper.Item(
                viewForRow(MoreRow.TOIL),
                "Time Off in Lieu",
                "As an administrator you can award additional leave allowances to your colleagues here",
                true
            ),
        )
    }

    /**
     * Gets the row's adapter position and returns the view holder's item view, or null if the row
     * is not in the list or has no bound view holder, for example because it is off screen.
     * Example: with profile and notifications both active, the items are header, PROFILE, header,
     * NOTIFICATIONS, so NOTIFICATIONS resolves to position 3.
     */
    private fun viewForRow(row: MoreRow): View? {
        adapter.items.indexOfOrNull(row)?.let { index ->
            recyclerView.findViewHolderForAdapterPosition(index)?.let { holder ->
                return holder.itemView
            } ?: return null
        }

        return null
    }

    /**
     * Shows the progress bar, then posts the logout. The callback hides the bar with a safe call
     * because the view may be gone by the time the response arrives.
     */
    private fun logout() {

        progressBar.visibility = View.VISIBLE

        Network.profile.postLogout { (success, message) ->

            progressBar?.visibility = View.GONE

            // A null success value is treated the same as false.
            if (success == true) {
                // With a base activity, navigation goes to the login screen; without one, the
                // network delegate's logout runs instead.
                baseActivity
                    ?.also { Navigator.navigate(Navigator.Location.LOGIN, it) }
                    ?: Network.delegate.logout()

            } else {
                // If the view is gone, no snackbar is shown; the view!! on the next statement
                // relies on this check.
                view ?: return@postLogout

                // Uses a default message when the server gives none. Retry runs logout again from
                // the start, including showing the progress bar.
                Snackbar.make(view!!, message ?: "Please connect to the internet to log out.", Snackbar.LENGTH_LONG)
                    .apply {
                        setAction("Retry") { logout() }
                        show()
                    }
            }
        }
    }
}
