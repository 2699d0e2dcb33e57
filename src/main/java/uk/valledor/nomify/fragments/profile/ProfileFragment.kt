/*
 * Shows one user's profile as a scrolling list driven by a ProfileAdapter, and opens related
 * screens from its rows and toolbar. The user arrives CBOR-encoded in the fragment arguments
 * through newInstance and is decoded in onCreate. onCreate then builds the adapter around five
 * mutable lists that this fragment owns. onViewCreated attaches the adapter and calls refreshData,
 * whose network callbacks update fragment state in place and tell the adapter which section
 * changed. Listener lambdas given to the adapter open the event, nomination, reward and holiday
 * screens, and the admin screen can hand an edited user back through profileEditListener.
 */
package uk.valledor.nomify.fragments.profile

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_profile.view.*
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.EventActivity
import uk.valledor.nomify.adapters.ProfileAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.admin.AdminRewardsFragment
import uk.valledor.nomify.fragments.holiday.HolidayFragment
import uk.valledor.nomify.fragments.holiday.HolidaySettingsFragment
import uk.valledor.nomify.fragments.nominations.NominateFragment
import uk.valledor.nomify.models.core.Avatar
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.misc.Star
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.AvatarSelectionHelper
import uk.valledor.nomify.utilities.ContactHelper
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.views.SimpleDivider

class ProfileFragment : BaseFragment() {

    companion object {
        private const val ARG_PROFILE = "profile"

        fun newInstance(user: User): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            // The user is stored as a CBOR byte array, so its type must be serializable; onCreate
            // decodes it back under the same key.
            args.putByteArray(ARG_PROFILE, Cbor.encodeToByteArray(user))
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var adapter: ProfileAdapter
    /**
     * Set in onCreate before anything reads it, then replaced by refreshData and
     * profileEditListener; reading it before onCreate throws.
     */
    lateinit var user: User

    //region Helpers
    private val avatarSelectionHelper: AvatarSelectionHelper? by lazy {
        // The lazy value is first read in onCreate, after user has been decoded. It is null when
        // the profile belongs to someone other than the session user, which leaves the avatar
        // button with a no-op listener and makes onActivityResult do nothing. The lazy value is
        // computed only once per fragment.
        if (user.id != SessionData.user?.id) return@lazy null
        return@lazy AvatarSelectionHelper(
            baseActivity!!,
            this@ProfileFragment,
            avatarChangeListener,
            user)
    }
    //endregion

    //region Listeners
    override val barConfig: CustomBarConfig
        get() {
            // With the self check first, viewing your own profile gives "Your Profile". Another
            // user with an empty first name gives "Profile", and any other user gives their first
            // name followed by "'s Profile".
            return CustomBarConfig(
                    title = if (isSelfUser()) {
                        "Your Profile"
                    } else if (user.firstname.isEmpty()) {
                        "Profile"
                    } else {
                        user.firstname + "'s Profile"
                    },
                    leftIcon = R.drawable.ic_modal_close,
                    leftListener = View.OnClickListener {
                        activity?.supportFinishAfterTransition()
                    },
                    rightIcon = if (isAdmin() || isSelfUser() || user.myApprovee) {
                        R.drawable.ic_user_admin
                    } else {
                        null
                    },
                    rightListener = View.OnClickListener {
                        showAdminFragment()
                    }
            )
        }

    /**
     * EventActivity receives the event CBOR-encoded under the "event" extra.
     */
    private val eventClickListener: (Event) -> Unit = { event ->
        val intent = Intent(context, EventActivity::class.java)
        intent.putExtra("event", Cbor.encodeToByteArray(event))
        startActivity(intent)
    }

    private val nominateClickListener: (User) -> Unit = { targetUser ->
        baseActivity?.presentFragment(NominateFragment.newInstance(targetUser))
    }

    /**
     * The null check is on this profile's user.phone rather than targetUser's, and the dialog then
     * calls whichever number is chosen.
     */
    private val phoneClickListener: (User) -> Unit = { targetUser ->
        if (user.phone != null && activity != null) {
            ContactHelper.presentPhoneDialog(this, targetUser, { phone ->
                call(phone)
            })
        }
    }

    /**
     * The avatar is mutated on the current user object, so the adapter's reference sees it without
     * being reassigned. Its initializer has already run by the time the lazy helper reads it in
     * onCreate.
     */
    private val avatarChangeListener: (avatar: Avatar) -> Unit = {
        user.avatar = it
        adapter.notifyProfileChanged()
    }

    private val rewardListener: (User) -> Unit = { targetUser ->
        baseActivity?.presentFragment(AdminRewardsFragment.newInstance().apply {
            user = targetUser
        })
    }

    private val holidayListener: (User) -> Unit = { targetUser ->
        baseActivity?.presentFragment(HolidayFragment.newInstance().apply {
            user = targetUser
        })
    }

    /**
     * targetUser is passed both to newInstance and to the user property set afterwards.
     */
    private val holidaySettingsListener: (User) -> Unit = { targetUser ->
        baseActivity?.presentFragment(HolidaySettingsFragment.newInstance(targetUser, null).apply {
            user = targetUser
        })
    }

    /**
     * Both this fragment and the adapter must point at the new user object, or later avatar
     * changes and refreshes would update a stale copy.
     */
    private val profileEditListener: (User) -> Unit = { selectedUser ->
        user = selectedUser
        adapter.user = user
        adapter.notifyProfileChanged()
    }

    private fun showAdminFragment() {
        baseActivity?.presentFragment(ProfileAdminFragment.newInstance(user).apply {
            profileEditListener = this@ProfileFragment.profileEditListener
        })
    }
    //endregion

    //region Component Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the arguments lack the profile key, so the fragment has to be built
        // through newInstance.
        user = Cbor.decodeFromByteArray(requireArguments().getByteArray(ARG_PROFILE)!!)

        // The lists are passed by reference and are never reassigned; refreshData only clears and
        // refills them, so the adapter always reads current contents.
        adapter = ProfileAdapter(
                attendingEvents, hostedEvents, stars, holidays, holidayStats, user,
                eventClickListener,
                nominateClickListener,
                phoneClickListener,
                avatarSelectionHelper?.avatarButtonListener ?: View.OnClickListener { },
                rewardListener,
                holidayListener,
                holidaySettingsListener
        )
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "ProfileFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().recyclerView.let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
            it.addItemDecoration(SimpleDivider(it.context))
        }

        // The data is reloaded every time the view is created, and again on each pull-to-refresh.
        refreshData()
        requireView().swipeRefreshLayout.setOnRefreshListener { refreshData() }
        requireView().swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        avatarSelectionHelper?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 196: permission request made before placing a phone call
        if (requestCode == Params.REQUEST_PHONE_PERMISSION && grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
            // The call goes ahead if any requested permission came back granted, and it uses this
            // profile's stored phone number.
            user.phone?.let { call(it) }
        }
    }
    //endregion

    //region Data
    fun refreshData() {
        // Every callback clears the refresh spinner, so the first response to arrive stops it even
        // while other requests are still pending. A null result leaves the data already shown
        // untouched.
        Network.profile.get(user.id) { (user) ->
            view?.swipeRefreshLayout?.isRefreshing = false
            if (user != null) {
                this.user = user
                adapter.user = user
                adapter.notifyProfileChanged()

                // When viewing your own profile, the fresh copy also replaces the session user, so
                // other screens see the update.
                if (user.id == SessionData.user?.id) {
                    SessionData.user = user
                }
            }
        }

        // Sections whose feature is inactive are never requested, so their lists stay as they
        // were, empty on the first load.
        if (Config.standard.stars.isActive) {
            Network.stars.getReceived(user.id) { (stars) ->
                view?.swipeRefreshLayout?.isRefreshing = false
                if (stars != null) {
                    this.stars.clear()
                    this.stars.addAll(stars)
                    adapter.notifyStarsChanged()
                }
            }
        }

        if (Config.standard.events.isActive) {
            Network.events.getAttending(user.id) { (attendingEvents) ->
                view?.swipeRefreshLayout?.isRefreshing = false
                if (attendingEvents != null) {
                    this.attendingEvents.clear()
                    this.attendingEvents.addAll(attendingEvents)
                    adapter.notifyUpcomingEventsChanged()
                }
            }
        }

        if (Config.standard.events.isActive) {
            Network.events.getHosted(user.id) { (hostedEvents) ->
                view?.swipeRefreshLayout?.isRefreshing = false
                if (hostedEvents != null) {
                    this.hostedEvents.clear()
                    this.hostedEvents.addAll(hostedEvents)
                    adapter.notifyHostedEventsChanged()
                }
            }
        }

        // Holiday data is fetched only when the feature is on and myApprovee is true for this
        // user; both requests fill separate lists.
        if (Config.standard.holiday.isActive && user.myApprovee) {
            Network.holiday.getUpcoming(user.id) { (holidays) ->
                view?.swipeRefreshLayout?.isRefreshing = false
                if (holidays != null) {
                    this.holidays.clear()
                    this.holidays.addAll(holidays)
                    adapter.notifyHolidaysChanged()
                }
            }

            Network.holiday.getStats(user.id) { (holidayStats) ->
                view?.swipeRefreshLayout?.isRefreshing = false
                if (holidayStats != null) {
                    this.holidayStats.clear()
                    this.holidayStats.addAll(holidayStats)
                    adapter.notifyHolidayStatsChanged()
                }
            }
        }
    }
    //endregion

    //region Interactions
    internal fun call(phone: String) {
        // ACTION_CALL places the call directly rather than opening the dialer, and Android allows
        // that only with the call-phone permission. That is why onRequestPermissionsResult retries
        // this call after the permission is granted. The number goes into a tel: URI, so "123"
        // becomes "tel:123".
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$phone")
        startActivity(intent)
    }
    //endregion

    //region Helpers
    private fun isAdmin() = SessionData.user?.isAdmin ?: false
    /**
     * Returns false whenever the ids differ; with no session user, the comparison is against null.
     */
    private fun isSelfUser() = user.id == SessionData.user?.id
    //endregion

    //region Data
    private val attendingEvents: MutableList<Event> = mutableListOf()
    /**
     * These lists are declared last, but their initializers still run during construction, before
     * onCreate hands them to the adapter.
     */
    private val hostedEvents: MutableList<Event> = mutableListOf()
    private val stars: MutableList<Star> = mutableListOf()
    private val holidays: MutableList<HolidayRequest> = mutableListOf()
    private val holidayStats: MutableList<HolidayStats> = mutableListOf()
    //endregion
}
