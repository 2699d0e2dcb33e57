/*
 * Shows a list of account and holiday actions for one user and carries them out, either in confirm
 * dialogs that call the network or by opening child screens. `newInstance` packs the user into the
 * arguments as CBOR. `onCreate` unpacks it, builds the adapter over the shared `rows` list and
 * starts four background fetches. `onViewCreated` attaches the list, then trims `rows` according
 * to who is viewing and the app config. A tap is routed through `listener` to one `handle…`
 * method. Changes made here or in child screens are written back into `user` and the cached
 * fields, then passed on through `profileEditListener`.
 */
package uk.valledor.nomify.fragments.profile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_profile_admin.view.*
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.ProfileAdminAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.holiday.HolidayApproveeFragment
import uk.valledor.nomify.fragments.holiday.HolidayFragment
import uk.valledor.nomify.fragments.holiday.HolidaySettingsFragment
import uk.valledor.nomify.fragments.more.PrivacyFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.misc.ConfigPermissions
import uk.valledor.nomify.models.misc.ProfileStatus
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.MenuHelper
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.views.SimpleDivider

/**
 * The adapter holds `rows` by reference, so any change to that list is only shown correctly if it
 * is followed by the matching adapter notify call.
 */
class ProfileAdminFragment : BaseFragment() {

    /* User Defined */
    lateinit var user: User

    /**
     * Set by whoever presents this screen; it receives the updated user after every successful
     * change made here or in a child screen.
     */
    var profileEditListener: ((User) -> Unit)? = null
    /**
     * Replaces this fragment's `user` before forwarding it, so later dialog texts, row titles and
     * child screens all start from the new values. This wrapper, not the raw listener, is what
     * child screens are given.
     */
    val profileEditListenerWrapper: (User) -> Unit = {
        user = it
        profileEditListener?.invoke(it)
    }

    /* Local Variables */

    lateinit var adapter: ProfileAdminAdapter

    /**
     * Cached results of `refresh`; each one stays null until its request succeeds and is handed to
     * child screens in whatever state it has.
     */
    private var permissions: ConfigPermissions? = null
    private var stats: List<HolidayStats>? = null
    private var statuses: List<ProfileStatus>? = null

    /**
     * Its contents decide whether the HOLIDAY_APPROVEES row is shown; see
     * `updateApproveesRowVisibility`.
     */
    private val approvees = mutableListOf<User>()
    /**
     * Read once, when the fragment instance is constructed, not again on later checks.
     */
    val isAdmin = SessionData.isAdmin()

    /**
     * The full set of rows in display order. HOLIDAY_APPROVEES is not in it; that row is only
     * inserted once approvees are known.
     */
    val rows = mutableListOf(
        ProfileAdminRow.EDIT,
        ProfileAdminRow.PASSWORD,
        ProfileAdminRow.STATUS,
        ProfileAdminRow.PRIVACY,
        ProfileAdminRow.HOLIDAY,
        ProfileAdminRow.HOLIDAY_BOOK,
        ProfileAdminRow.PERMISSIONS,
        ProfileAdminRow.DATES,
        ProfileAdminRow.MANAGER,
        ProfileAdminRow.ADMIN,
        ProfileAdminRow.DEACTIVATE
    )

    /**
     * Callbacks passed to child screens so their edits update this fragment's cached state.
     */
    private val statChangeListener: (List<HolidayStats>) -> Unit = { stats = it }
    private val permissionsChangeListener: (ConfigPermissions) -> Unit = { permissions = it }
    private val approveeDeleteListener: (User) -> Unit = {
        approvees.remove(it)
        updateApproveesRowVisibility()
    }

    /* Overrides */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails if the arguments carry no profile bytes, so the fragment must be made through
        // `newInstance`.
        user = Cbor.decodeFromByteArray(User.serializer(), requireArguments().getByteArray(ARG_PROFILE)!!)
        // The adapter is created before `refresh` runs, so network callbacks that insert or remove
        // rows always have an adapter to notify.
        adapter = ProfileAdminAdapter(rows, listener)

        // Runs before any view exists, so responses may arrive either before or after
        // `onViewCreated`.
        refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_admin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // `view` is set here because `onCreateView` returned the inflated layout.
        this.view!!.recyclerView.layoutManager = LinearLayoutManager(context)
        this.view!!.recyclerView.adapter = adapter
        this.view!!.recyclerView.addItemDecoration(SimpleDivider(this.view!!.recyclerView.context))

        displayUser()

        // `remove` of an element that is absent returns false and changes nothing, so repeating
        // the check made in `displayUser` has no further effect.
        if(!Config.standard.profile.show.startEndDates)
            rows.remove(ProfileAdminRow.DATES)
    }

    /**
     * A getter, so the title is rebuilt from the current `user` each time it is read.
     */
    override val barConfig: CustomBarConfig
        get() = CustomBarConfig(
            title = if (isSelfUser) "Your Settings" else "${user.firstname}'s Settings",
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = { baseActivity?.unwindFragment() }
        )

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "ProfileAdminFragment")
    }

    /* Networking */

    private fun refresh() {
        // The fetches are independent of each other. A response with a null result leaves the
        // previous value in place, which is null on the first load.
        Network.holiday.getStats(user.id) { if(it.result != null) stats = it.result }

        Network.profile.getPermissions(user.id) { if(it.result != null) permissions = it.result }

        // Replaces the whole list, then adds or removes the approvees row to match.
        Network.profile.getApprovees(user.id) {
            if(it.result != null) {
                approvees.clear()
                approvees.addAll(it.result)
                updateApproveesRowVisibility()
            }
        }

        // When status is disabled in config, `statuses` stays null and `handleStatusRow` shows a
        // load error.
        if(Config.standard.profile.status)
            Network.profile.getStatuses { if(it.result != null) statuses = it.result }
    }

    /* Rows Handling */

    private fun handleManagerRow() {
        // The current flag is captured before the dialog opens, and the request sends its inverse.
        // Example: isManager false gives the title "Set as Manager" and calls `putManager(id,
        // true)`. On success the flag becomes true, the row is retitled "Revoke Manager" and
        // "Manager Status Granted" is shown.
        val manager = user.isManager
        // Without a context, for example after the fragment has been detached, no dialog is shown.
        val ctx = context ?: return
        AlertDialog.Builder(ctx).apply {
            setTitle(generateManagerText())
            setMessage(if(manager) "Are you sure you want to revoke manager privileges from ${user.name}?" else "Are you sure you want to give manager privileges to ${user.name}?")
            // An empty handler, so the button only dismisses the dialog.
            setNeutralButton("Cancel") { _, _ -> }
            setPositiveButton("Yes") { _, _ ->
                view!!.progressBar.visibility = VISIBLE

                // `view?.` is used inside the callback because the fragment may have lost its view
                // by the time the response arrives.
                Network.profile.putManager(user.id, !manager) { (success, _) ->
                    view?.progressBar?.visibility = GONE

                    if(success == true) {
                        user.isManager = !manager
                        profileEditListenerWrapper.invoke(user)
                        // The row's position is looked up again after the response, because `rows`
                        // may have changed since the tap.
                        val idx = rows.indexOf(ProfileAdminRow.MANAGER)
                        rows[idx].title = generateManagerText()
                        adapter.notifyItemChanged(idx)

                        Snack.show(view, "Manager Status ${if(manager) "Revoked" else "Granted"}")
                    }
                    else Snack.show(view, "manager Change Failed")
                }
            }

            show()
        }
    }

    /**
     * Same flow as `handleManagerRow`, but toggling `isAdmin` through `putAdmin`.
     */
    private fun handleAdminRow() {
        val admin = user.isAdmin
        val ctx = context ?: return
        AlertDialog.Builder(ctx).apply {
            setTitle(generateAdminText())
            setMessage(if(admin) "Are you sure you want to revoke admin privileges from ${user.name}?" else "Are you sure you want to give admin privileges to ${user.name}?")
            setNeutralButton("Cancel") { _, _ -> }
            setPositiveButton("Yes") { _, _ ->
                view!!.progressBar.visibility = VISIBLE

                Network.profile.putAdmin(user.id, !admin) { (success, _) ->
                    view?.progressBar?.visibility = GONE

                    if(success == true) {
                        user.isAdmin = !admin
                        profileEditListenerWrapper.invoke(user)
                        val idx = rows.indexOf(ProfileAdminRow.ADMIN)
                        rows[idx].title = generateAdminText()
                        adapter.notifyItemChanged(idx)

                        Snack.show(view, "Admin Status ${if(admin) "Revoked" else "Granted"}")
                    }
                    else Snack.show(view, "Admin Change Failed")
                }
            }

            show()
        }
    }

    /**
     * Same flow again for `isActive`; the DEACTIVATE row both deactivates and reactivates
     * depending on the current flag.
     */
    private fun handleActiveRow() {
        val active = user.isActive
        val ctx = context ?: return
        AlertDialog.Builder(ctx).apply {
            setTitle(generateActiveText())
            setMessage(if(active) "Are you sure you want to deactivate ${user.name}?" else "Are you sure you want to activate ${user.name}?")
            setNeutralButton("Cancel") { _, _ -> }
            setPositiveButton("Yes") { _, _ ->
                view!!.progressBar.visibility = VISIBLE

                Network.profile.putActive(user.id, !active) { (success, _) ->
                    view?.progressBar?.visibility = GONE

                    if(success == true) {
                        user.isActive = !active
                        Log.i("@ProfileAdminFragment","calling editListener $user")
                        profileEditListenerWrapper.invoke(user)
                        val idx = rows.indexOf(ProfileAdminRow.DEACTIVATE)
                        rows[idx].title = generateActiveText()
                        adapter.notifyItemChanged(idx)

                        Snack.show(view, "Colleague ${if(active) "Deactivated" else "Activated"}")
                    }
                    else Snack.show(view, "Activation Change Failed")
                }
            }

            show()
        }
    }

    private fun handleStatusRow() {
        val idx = rows.indexOf(ProfileAdminRow.STATUS)
        // The popup is anchored to the status row's item view if it is laid out, otherwise to the
        // fragment's root view; with neither, nothing happens.
        val v = view!!.recyclerView.layoutManager?.findViewByPosition(idx) ?: view ?: return

        val statuses = this.statuses
        // Null when the fetch has not returned, failed, or was never made because status is
        // disabled.
        if(statuses == null) {
            Snack.show(v, errorMessage("load", "statuses"))
            return
        }

        // `map` keeps the order of `statuses`, so the popup index `i` selects the matching status.
        val options = statuses.map { it.name }

        MenuHelper.showPopup(v, options) { _, i ->
            val status = statuses[i]

            view!!.progressBar.visibility = VISIBLE

            Network.profile.putStatus(user.id, status.id) {
                view?.progressBar?.visibility = GONE

                if(it.isSuccess) {
                    // A status whose type is "nostatus" clears the user's status locally instead
                    // of storing that entry.
                    user.status = if(status.type == "nostatus") null else status
                    profileEditListenerWrapper.invoke(user)
                    Snack.show(v, "Status Updated")
                }
                else Snack.show(v, it.error ?: errorMessage("set", "status"))
            }
        }
    }

    private fun handleEditProfileRow() {
        // Gets the wrapper, so edits update `user` here before they are passed outward.
        val fragment = ProfileEditFragment.newInstance(user)
        fragment.listener = profileEditListenerWrapper
        baseActivity?.presentFragment(fragment)
    }

    private fun handleHolidayRow() {
        // stats may still be null here if getStats has not returned. statChangeListener
        // writes changes back so the next opening starts from them.
        val fragment = HolidaySettingsFragment.newInstance(user, stats)
        fragment.statChangeListener = statChangeListener
        baseActivity?.presentFragment(fragment)
    }

    private fun handleHolidayBookRow() {
        // `user` is assigned inside `also`, after creation but before the fragment is presented.
        baseActivity?.presentFragment(HolidayFragment.newInstance().also { it.user = user })
    }

    private fun handlePermissionsRow() {
        // Passes `permissions` even while it is still null.
        val fragment = AdminPermissionsFragment.newInstance(user, permissions)
        fragment.permissionsChangeListener = permissionsChangeListener
        baseActivity?.presentFragment(fragment)
    }

    private fun handleApproveesRow() {
        // Passes the live `approvees` list; deletions come back through `approveeDeleteListener`,
        // which removes the user here and rechecks the row.
        val fragment = HolidayApproveeFragment.newInstance(approvees, user)
        fragment.didDeleteListener = approveeDeleteListener
        baseActivity?.presentFragment(fragment)
    }

    private fun handleDatesRow() {
        val fragment = ProfileDatesFragment.newInstance(user)
        fragment.editListener = profileEditListenerWrapper
        baseActivity?.presentFragment(fragment)
    }

    private fun handlePasswordRow() { baseActivity?.presentFragment(ProfilePasswordFragment.newInstance()) }

    private fun handlePrivacyRow() { baseActivity?.presentFragment(PrivacyFragment.newInstance()) }

    /**
     * Routes a tapped row to its handler; any other row value does nothing.
     */
    private val listener: (ProfileAdminRow) -> Unit = {
        when(it) {
            ProfileAdminRow.EDIT -> handleEditProfileRow()
            ProfileAdminRow.HOLIDAY -> handleHolidayRow()
            ProfileAdminRow.HOLIDAY_BOOK -> handleHolidayBookRow()
            ProfileAdminRow.HOLIDAY_APPROVEES -> handleApproveesRow()
            ProfileAdminRow.PERMISSIONS -> handlePermissionsRow()
            ProfileAdminRow.PASSWORD -> handlePasswordRow()
            ProfileAdminRow.PRIVACY -> handlePrivacyRow()
            ProfileAdminRow.ADMIN -> handleAdminRow()
            ProfileAdminRow.MANAGER -> handleManagerRow()
            ProfileAdminRow.DATES -> handleDatesRow()
            ProfileAdminRow.DEACTIVATE -> handleActiveRow()
            ProfileAdminRow.STATUS -> handleStatusRow()
            else -> {}
        }
    }

    /* Helpers */

    val isSelfUser: Boolean get() = user.id == SessionData.user?.id

    /**
     * Sets titles first, then applies the removal rules in turn. Example: a non-admin viewing
     * another user loses PASSWORD and PRIVACY, then PERMISSIONS, DATES, MANAGER, ADMIN and
     * DEACTIVATE, then STATUS. That leaves EDIT, plus HOLIDAY and HOLIDAY_BOOK only if the user is
     * `myApprovee` and the config allows them.
     */
    private fun displayUser() {
        // Titles are written only for rows that are found in the list.
        rows.indexOfOrNull(ProfileAdminRow.MANAGER)?.let { idx -> rows[idx].title = generateManagerText() }
        rows.indexOfOrNull(ProfileAdminRow.ADMIN)?.let { idx -> rows[idx].title = generateAdminText() }
        rows.indexOfOrNull(ProfileAdminRow.DEACTIVATE)?.let { idx -> rows[idx].title = generateActiveText() }

        // On your own profile the admin, deactivate and holiday-booking rows are dropped; on
        // another user's profile the password and privacy rows are dropped.
        if(isSelfUser) {
            rows.remove(ProfileAdminRow.ADMIN)
            rows.remove(ProfileAdminRow.DEACTIVATE)
            rows.remove(ProfileAdminRow.HOLIDAY_BOOK)
        }
        else {
            rows.remove(ProfileAdminRow.PASSWORD)
            rows.remove(ProfileAdminRow.PRIVACY)
        }

        if(!isAdmin) {
            rows.remove(ProfileAdminRow.PERMISSIONS)
            rows.remove(ProfileAdminRow.DATES)
            rows.remove(ProfileAdminRow.MANAGER)
            rows.remove(ProfileAdminRow.ADMIN)
            rows.remove(ProfileAdminRow.DEACTIVATE)
        }

        // STATUS stays only when status is enabled in config and the viewer is either an admin or
        // the user themselves.
        if(!Config.standard.profile.status || (!isAdmin && !isSelfUser)) {
            rows.remove(ProfileAdminRow.STATUS)
        }

        // PERMISSIONS is dropped when neither posts nor events are active.
        if(!Config.standard.posts.isActive && !Config.standard.events.isActive)
            rows.remove(ProfileAdminRow.PERMISSIONS)

        if(!Config.standard.holiday.permissions.settings || !user.myApprovee)
            rows.remove(ProfileAdminRow.HOLIDAY)

        if(!Config.standard.holiday.permissions.book || !user.myApprovee)
            rows.remove(ProfileAdminRow.HOLIDAY_BOOK)

        if(!Config.standard.profile.show.startEndDates)
            rows.remove(ProfileAdminRow.DATES)
    }

    /**
     * Adds the approvees row when there are approvees and removes it when there are none. Example:
     * with rows [EDIT, STATUS, HOLIDAY, HOLIDAY_BOOK], HOLIDAY is at index 2, so the row goes in
     * at 3. Without HOLIDAY, `size - 1` is 3 and the row goes in at 4, the end.
     */
    private fun updateApproveesRowVisibility() {
        if(approvees.isNotEmpty() && !rows.contains(ProfileAdminRow.HOLIDAY_APPROVEES)) {
            // Insert directly after the holiday row, or at the end if it is not shown
            val idx = rows.indexOfOrNull(ProfileAdminRow.HOLIDAY) ?: rows.size - 1
            rows.add(idx + 1, ProfileAdminRow.HOLIDAY_APPROVEES)
            adapter.notifyItemInserted(idx + 1)
        }
        else if(approvees.isEmpty())
            rows.indexOfOrNull(ProfileAdminRow.HOLIDAY_APPROVEES)?.let { idx ->
                rows.removeAt(idx)
                adapter.notifyItemRemoved(idx)
            }
    }

    /**
     * Each title names the action now available, based on the current `user` flag. These are
     * called again after each toggle to refresh the row.
     */
    fun generateManagerText() = if(user.isManager) "Revoke Manager" else "Set as Manager"

    fun generateAdminText() = if(user.isAdmin) "Revoke Admin" else "Set as Admin"

    fun generateActiveText() = if(user.isActive) "Deactivate" else "Activate"

    /* Companion */

    companion object {
        private const val ARG_PROFILE = "profile"

        /**
         * The fragment later decodes these bytes into its own `User` instance, so changes made
         * here reach the caller only through `profileEditListener`.
         */
        fun newInstance(profile: User): ProfileAdminFragment {
            val fragment = ProfileAdminFragment()
            val bundle = Bundle()
            bundle.putByteArray(ARG_PROFILE, Cbor.encodeToByteArray(User.serializer(), profile))
            fragment.arguments = bundle
            return fragment
        }
    }
}
