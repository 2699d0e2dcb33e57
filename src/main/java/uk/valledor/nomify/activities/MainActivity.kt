/*
 * Hosts the app's bottom-tab screen. It builds the tab menu from `Config` flags, swaps the
 * matching fragment into `fragmentFrame` when a tab is chosen, and turns an intent's
 * `internal_url` extra into a tab switch or a profile view. It also hides the tab bar while the
 * soft keyboard takes up space. It loads notifications and the unread count, and the count is
 * pushed to the feed or to a badge on the More tab. `onCreate` builds the menu before attaching
 * the selection listener, then shows the selected tab, then opens any link, so a cold start ends
 * on the linked screen.
 */
package uk.valledor.nomify.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.fadeIn
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayFragment
import uk.valledor.nomify.fragments.holiday.HolidayFragment
import uk.valledor.nomify.fragments.holiday.HolidayPlannerFragment
import uk.valledor.nomify.fragments.home.FeedFragment
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.fragments.nominations.NominationSplashFragment
import uk.valledor.nomify.models.core.Notification
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.AppRater
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.NotificationHelper
import uk.valledor.nomify.utilities.TutorialHelper
import kotlin.properties.Delegates

class MainActivity : BaseFragmentActivity() {

    /**
     * The path strings are the values accepted by `navigate` and by the `internal_url` extra. The
     * `NAV_` numbers serve as menu item ids, as the cases in `handleMenu` and as badge ids, so all
     * three uses must stay equal.
     */
    companion object {
        const val pathHome = "home"
        const val pathNominations = "nominations"
        const val pathHoliday = "holiday"
        const val pathMore = "more"
        const val pathProfile = "profile"

        const val NAV_HOME = 1
        const val NAV_NOMINATIONS = 2
        const val NAV_PEOPLE = 3
        const val NAV_HOLIDAY = 4
        const val NAV_HOLIDAY_PLANNER = 5
        const val NAV_HOLIDAY_ADMIN = 6
        const val NAV_MORE = 7
    }

    lateinit var defaultToolbar: Toolbar

    /**
     * Each fragment is created on first use and then reused on every later tab switch, so state
     * put on it, such as `fragmentMore.navigationHolidayId`, is still there when it is shown.
     */
    private val fragmentFeed: FeedFragment by lazy { FeedFragment.newInstance() }
    private val fragmentNominations: NominationSplashFragment by lazy { NominationSplashFragment.newInstance() }
    private val fragmentHoliday: HolidayFragment by lazy { HolidayFragment.newInstance() }
    private val fragmentMore: MoreFragment by lazy { MoreFragment.newInstance() }
    private val fragmentPeople: PeopleFragment by lazy { PeopleFragment.newInstance() }
    private val fragmentHolidayPlanner: HolidayPlannerFragment by lazy { HolidayPlannerFragment.newInstance() }
    private val fragmentHolidayAdmin: AdminHolidayFragment by lazy { AdminHolidayFragment.newInstance() }

    /**
     * Returns an empty list once the holiday tutorial has been shown. Otherwise it anchors each
     * item to its tab view, which is null for a tab that is not in the menu. The result is cached
     * on first read, so it reflects the menu as built at that moment.
     */
    val tutorial by lazy {
        if (TutorialHelper.holidayTutorialShown) return@lazy listOf<TutorialHelper.Item>()
        val menuView = findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as? BottomNavigationMenuView
        val menuItems = (0 until findViewById<BottomNavigationView>(R.id.navigation).menu.size()).map { index -> findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(index) }
        // Finds the tab view shown for the given menu item id, if that item is present
        fun viewForId(@IdRes id: Int): View? {
            // `findItem` gives null for an absent id. Otherwise the item's position in menu order
            // is used as the child index in the menu view.
            return menuItems.indexOfOrNull(findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(id))?.let {
                menuView?.getChildAt(it)
            }
        }
        listOf(
            TutorialHelper.Item(
                viewForId(NAV_HOLIDAY),
                "My Leave",
                "This is where you can book and manage your own leave.  When you submit a request, we’ll let your approver know, and we’ll also let you know when it’s been accepted."
            ),
            TutorialHelper.Item(
                viewForId(NAV_HOLIDAY_PLANNER),
                "Leave Planner",
                "Use the planner to view all your team's leave in one place using our simple week by week calendar"
            ),
            TutorialHelper.Item(
                viewForId(NAV_HOLIDAY_ADMIN),
                "Leave Requests",
                "As an administrator or approver you can respond to pending leave requests here and arrange leave on behalf of other colleagues"
            ),
            TutorialHelper.Item(
                viewForId(NAV_PEOPLE),
                "People",
                if (SessionData.isAdmin()) "View all your colleagues in one place, with easy access to contact details, holiday settings, issuing TOIL and more" else "View all your colleagues in one place, with easy access to contact details and more"
            ),
            TutorialHelper.Item(
                viewForId(NAV_MORE),
                "More",
                "Extra settings and functions are available here including notifications, calendar export links and your profile"
            )
        )
    }

    /**
     * Set by `handleMenu` before the id is checked, so an unknown id is still recorded here.
     */
    var currentNavigationItemId: Int = NAV_HOME

    /**
     * Every assignment reapplies the soft input mode: resize when true, pan when false. When
     * false, `layoutListener` also stops hiding the tab bar.
     */
    private var isInputResizeEnabled by Delegates.observable(true) { _, _, newValue ->
        window.setSoftInputMode(if (newValue) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Replaced as a whole by `setNotifications` when a fetch returns a result.
     */
    val notifications = mutableListOf<Notification>()

    /**
     * Starts as null, so `displayCount` is not called until the first count arrives. Later null
     * assignments are ignored.
     */
    var notificationUnreadCount by Delegates.observable<Int?>(null) { _, _, newValue ->
        newValue?.also { displayCount(it) }
    }

    /**
     * Returning true lets the view mark the tapped item as selected.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        handleMenu(item.itemId)
        true
    }

    /**
     * Runs on every layout pass of the container. For example, with a screen height of 2000 and a
     * visible bottom of 1400, the keypad height is 600, which is more than 300 (15%), so the bar
     * is hidden. A visible bottom of 1900 gives 100, so the bar fades back in.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (!isInputResizeEnabled) return@OnGlobalLayoutListener
        val r = Rect()
        findViewById<ConstraintLayout>(R.id.container).getWindowVisibleDisplayFrame(r)
        val screenHeight: Int = findViewById<ConstraintLayout>(R.id.container).rootView.height
        val keypadHeight: Int = screenHeight - r.bottom
        if (keypadHeight > screenHeight * 0.15) {
            // keyboard is opened
            findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
            findViewById<BottomNavigationView>(R.id.navigation).alpha = 0f
        } else {
            // keyboard is closed
            findViewById<BottomNavigationView>(R.id.navigation).fadeIn(100)
        }
    }


    /**
     * On every touch, including moves, any focused view's keyboard is hidden first, and the event
     * is still passed on as normal.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        currentFocus?.also {
            val imm: InputMethodManager = (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied before `setContentView` so the inflated layout takes the configured theme.
        setTheme(Config.standard.color.themeId)

        setContentView(R.layout.activity_main)

        defaultToolbar = findViewById(R.id.toolbar)

        findViewById<ConstraintLayout>(R.id.container).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        Log.i("@MainActivity", "SessionData: ${SessionData.user},\n ${SessionData.company},\n ${SessionData.departments}")

        refreshNavigationMenu()

        // The listener is attached only after refreshNavigationMenu, so the initial selection
        // there does not run handleMenu. It is run for the selected tab just below instead.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(navigationListener)

        handleMenu(findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        // A cold start from a notification brings its link here rather than to onNewIntent.
        openLink(intent)

        // Once the session data is refreshed, the analytics user properties are updated and the
        // theme is set again from the refreshed config.
        SessionData.refreshData {
            NomAnalytics.setUserProperties(this, SessionData.user, SessionData.company)
            setTheme(Config.standard.color.themeId)
        }

        refreshNotifications()

        window.navigationBarColor = getThemeColor(R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(R.attr.backgroundLight)

        // From API 33, posting notifications needs a runtime grant. The device token is then
        // submitted only once permission is already held, or later in
        // `onRequestPermissionsResult`. Below 33 it is submitted directly. In both cases it is
        // skipped when it is already uploaded.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request code 99 is the value `onRequestPermissionsResult` checks for.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 99)
            } else {
                Log.i("@MainActivity", "Permission Previously Granted")
                if (!NotificationHelper.isTokenUploaded()) NotificationHelper.submitDeviceToken()
            }
        } else {
            if (!NotificationHelper.isTokenUploaded()) NotificationHelper.submitDeviceToken()
        }

        AppRater.appLaunched(this)

    }

    /**
     * An empty `grantResults` (a cancelled request) is handled as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.i("@MainActivity", "onRequestPermissionResult callback")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 99) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.i("@MainActivity", "Permission Granted")
                Toast.makeText(this, "Notifications will be sent", Toast.LENGTH_SHORT).show();
                if (!NotificationHelper.isTokenUploaded()) NotificationHelper.submitDeviceToken()
            } else {
                Log.i("@MainActivity", "Permission Denied")
                Toast.makeText(this, "Notifications will not be sent", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles an intent delivered to the running instance, routing its link the same way
     * `onCreate` does.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    /**
     * Does nothing without an `internal_url` extra. For the More path, the notification id is
     * stored on the fragment before navigating, so it is set by the time that fragment is shown.
     * Paths that `navigate` does not know are ignored.
     */
    private fun openLink(intent: Intent) {
        intent.getStringExtra("internal_url")?.also {
            if (it == pathMore) {
                fragmentMore.navigationHolidayId = intent.getStringExtra("notification_id")
            }
            navigate(it)
        }
    }

    /**
     * Pops the whole back stack synchronously, so the tab's fragment replaces the root rather than
     * a screen pushed on top. For an unknown id the stack is still cleared, but the fragment and
     * the input mode are left unchanged.
     */
    private fun handleMenu(nav: Int) {
        currentNavigationItemId = nav
        while (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        }
        when (nav) {
            NAV_HOME -> replaceFragment(fragmentFeed, R.id.fragmentFrame)
            NAV_NOMINATIONS -> replaceFragment(fragmentNominations, R.id.fragmentFrame)
            NAV_PEOPLE -> replaceFragment(fragmentPeople, R.id.fragmentFrame)
            NAV_HOLIDAY -> replaceFragment(fragmentHoliday, R.id.fragmentFrame)
            NAV_HOLIDAY_PLANNER -> replaceFragment(fragmentHolidayPlanner, R.id.fragmentFrame)
            NAV_HOLIDAY_ADMIN -> replaceFragment(fragmentHolidayAdmin, R.id.fragmentFrame)
            NAV_MORE -> replaceFragment(fragmentMore, R.id.fragmentFrame)
            else -> return
        }
        // Only the holiday tab uses pan mode, and there the tab bar is left visible while typing.
        isInputResizeEnabled = nav != NAV_HOLIDAY
    }

    /**
     * Maps a path to a tab, for example "holiday" to 4. It shows that tab and then sets
     * `selectedItemId` so the highlighted tab matches. The "profile" path is not a tab and opens
     * the profile instead. Any other path does nothing.
     */
    fun navigate(path: String) {
        val nav = when (path) {
            pathHome -> NAV_HOME
            pathNominations -> NAV_NOMINATIONS
            pathHoliday -> NAV_HOLIDAY
            pathMore -> NAV_MORE
            else -> null
        }
        if (nav != null) {
            handleMenu(nav)
            findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = nav
        } else if (path == pathProfile) {
            showProfile()
        }
    }

    /**
     * "Later" closes the dialog with no further action.
     */
    fun showFeedbackAlert() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage("You've been invited to provide some company feedback.")
        dialogBuilder.setPositiveButton("Ok") { _, _ ->
            startActivity(Intent(this, FeedbackActivity::class.java))
        }
        dialogBuilder.setNegativeButton("Later") { _, _ -> }
        dialogBuilder.create().show()
    }

    /**
     * Rebuilds the menu from the config. The order values fix the position: people sorts at 10 in
     * the STAFFLEAVE flavor, after planner (5) and admin (6), and More is always last at 100.
     */
    @SuppressLint("NonConstantResourceId")
    fun refreshNavigationMenu() {
        findViewById<BottomNavigationView>(R.id.navigation).menu.clear()
        val hasCustomOrder = App.flavor == Flavor.STAFFLEAVE
        if (Config.standard.feed.isActive) {
            findViewById<BottomNavigationView>(R.id.navigation).menu.add(0, NAV_HOME, 1, R.string.tab_home).setIcon(R.drawable.ic_home)
        }
        if (Config.standard.nominations.isActive) {
            findViewById<BottomNavigationView>(R.id.navigation).menu.add(0, NAV_NOMINATIONS, 2, R.string.tab_nominations).setIcon(R.drawable.ic_nominate)
        }
        if (Config.standard.people.isActive) {
            findViewById<BottomNavigationView>(R.id.navigation).menu.add(0, NAV_PEOPLE, if (hasCustomOrder) 10 else 3, R.string.tab_people).setIcon(R.drawable.ic_people)
        }
        if (Config.standard.holiday.isActive) {
            findViewById<BottomNavigationView>(R.id.navigation).menu.add(0, NAV_HOLIDAY, 4, R.string.tab_holiday).setIcon(R.drawable.ic_calendar)
        }
        if (Config.standard.more.isActive) {
            findViewById<BottomNavigationView>(R.id.navigation).menu.add(0, NAV_MORE, 100, R.string.tab_more).setIcon(R.drawable.ic_more)
        }
        // The bottom navigation view holds at most five items, so planner and admin are added only
        // while there is room. For example, with feed, nominations, people, holiday and More all
        // active there are five items and both are skipped. Without nominations there are four, so
        // the planner is added and admin is skipped.
        if (Config.standard.holiday.planner && findViewById<BottomNavigationView>(R.id.navigation).menu.size() < 5) {
            findViewById<BottomNavigationView>(R.id.navigation).menu.add(0, NAV_HOLIDAY_PLANNER, 5, R.string.tab_holiday_planner).setIcon(R.drawable.ic_holiday_planner_tab)
        }
        if (Config.standard.more.menu.admin.holiday && findViewById<BottomNavigationView>(R.id.navigation).menu.size() < 5) {
            findViewById<BottomNavigationView>(R.id.navigation).menu.add(0, NAV_HOLIDAY_ADMIN, 6, R.string.tab_holiday_admin).setIcon(R.drawable.ic_holiday_admin_tab)
        }

        // Selects the item with the lowest order. In `onCreate` this runs before the listener is
        // attached.
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(0).itemId
    }

    /**
     * Makes two separate requests. The list is replaced only when a result comes back, and the
     * count request is sent at the same time.
     */
    fun refreshNotifications() {
        Network.notifications.get {
            it.result?.also { result ->
                setNotifications(result)
            }
        }

        refreshNotificationCount()
    }

    fun refreshNotificationCount() {
        Network.notifications.getUnreadCount {
            it.result?.also { result ->
                notificationUnreadCount = result.count
            }
        }
    }

    fun setNotifications(items: List<Notification>) {
        notifications.clear()
        notifications.addAll(items)
    }

    /**
     * With the feed active, the count goes to the feed fragment, creating it if needed. Otherwise
     * it goes to a badge on More, but only if More and its notifications entry are enabled. A
     * count of 0 hides the badge.
     */
    fun displayCount(count: Int) {
        if (Config.standard.feed.isActive) {
            fragmentFeed.displayUnread(count)
        } else {
            if (Config.standard.more.isActive && Config.standard.more.menu.notifications) {
                val badge = findViewById<BottomNavigationView>(R.id.navigation).getOrCreateBadge(NAV_MORE)
                badge.isVisible = count > 0
                badge.number = count
                badge.backgroundColor = getThemeColor(R.attr.error)
                badge.badgeTextColor = getThemeColor(R.attr.textLight)
            }
        }
    }
}
