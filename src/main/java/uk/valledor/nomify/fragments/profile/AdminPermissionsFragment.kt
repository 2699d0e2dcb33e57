/*
 * Lets an admin view and change whether one user may manage posts and events, using two
 * checkboxes. newInstance packs the user and, when known, the current permissions into CBOR
 * arguments. onCreate unpacks them and fetches permissions from the network only when none were
 * passed. Save sends both checkbox states; on success it stores the new permissions, tells
 * permissionsChangeListener and, when the edited user is the session user, copies them into
 * Config.standard.
 */
package uk.valledor.nomify.fragments.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.fragment_admin_permissions.*
import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.misc.ConfigPermissions
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class AdminPermissionsFragment : BaseFragment() {
    /**
     * Built anew on each access from user, so it can only be read after onCreate has set that
     * lateinit field.
     */
    override val barConfig: CustomBarConfig get() {
        val title = "${user.firstname}'s Permissions"
        return CustomBarConfig(
            title = title,
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = { baseActivity?.unwindFragment() },
            rightText = "Save",
            rightListener = { save() }
        )
    }

    lateinit var user:User
    var permissions: ConfigPermissions? = null
    /**
     * Set by the caller directly rather than through arguments, so a fragment recreated by the
     * system starts with it null and saves go unreported.
     */
    var permissionsChangeListener: ((ConfigPermissions) -> Unit)? = null

    /**
     * Tapping the label beside a checkbox flips that checkbox.
     */
    private val postListener = View.OnClickListener {
        checkboxPosts.toggle()
    }

    private val eventListener = View.OnClickListener {
        checkboxEvents.toggle()
    }

    companion object {
        private const val ARG_PROFILE = "profile"
        private const val ARG_PERMISSIONS = "user_permissions"

        fun newInstance(user: User, permissions: ConfigPermissions?): AdminPermissionsFragment {
            val fragment = AdminPermissionsFragment()
            val args = Bundle()
            args.putByteArray(ARG_PROFILE, Cbor.encodeToByteArray(User.serializer(), user))
            permissions?.let { args.putByteArray(ARG_PERMISSIONS, Cbor.encodeToByteArray(ConfigPermissions.serializer(), it)) }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_permissions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textViewPosts.setOnClickListener(postListener)
        textViewEvents.setOnClickListener(eventListener)
        // With null permissions both boxes start unchecked until refresh delivers a result.
        display(permissions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        user =  Cbor.decodeFromByteArray(User.serializer(), requireArguments().getByteArray(ARG_PROFILE)!!)
        permissions = arguments?.getByteArray(ARG_PERMISSIONS)?.let {
            Cbor.decodeFromByteArray(ConfigPermissions.serializer(), it)
        }
        if (permissions == null) {
            // This runs before any view exists. If the reply comes first, display finds null
            // checkboxes and does nothing, and onViewCreated later shows the stored value.
            refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "AdminPermissionsFragment")
    }

    private fun save() {
        progressBar.visibility = View.VISIBLE
        val posts = checkboxPosts.isChecked
        val events = checkboxEvents.isChecked
        Network.profile.putPermissions(user.id, posts, events) { (success, error) ->
            progressBar?.visibility = View.GONE
            // A null success counts as a failure.
            if (success == true) {
                // A null session user never matches, so Config is left alone.
                if (user.id == SessionData.user?.id) {
                    // admin has updated themselves, so
                    // reflect that in current session
                    Config.standard.posts.permissions.create = posts
                    // One checkbox drives create, edit and delete alike, so all three get the same
                    // value.
                    Config.standard.posts.permissions.edit = posts
                    Config.standard.posts.permissions.delete = posts
                    Config.standard.events.permissions.create = events
                    Config.standard.events.permissions.edit = events
                    Config.standard.events.permissions.delete = events
                }
                permissions = ConfigPermissions(events = events, posts = posts)
                // The !! cannot fail, because permissions was given a non-null value on the line
                // above.
                permissionsChangeListener?.invoke(permissions!!)
                Snack.show(view, "Permissions Updated")
            }
            else {
                // Falls back to a generic message when the call returns no error text.
                Snack.show(view, error ?: errorMessage("update", "permissions"))
            }
        }
    }

    private fun refresh() {
        Network.profile.getPermissions(user.id) { (perms) ->
            perms?.let {
                permissions = it
                display(it)
            }
        }
    }

    private fun display(permissions: ConfigPermissions?) {
        // Only the create flag is read, and any null along the chain yields unchecked. The ?. on
        // the views makes this do nothing when no view exists.
        checkboxPosts?.isChecked = permissions?.posts?.permissions?.create == true
        checkboxEvents?.isChecked = permissions?.events?.permissions?.create == true
    }
}
