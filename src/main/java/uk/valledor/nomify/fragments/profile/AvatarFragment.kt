/*
 * Lets a user pick an avatar from a grid loaded over the network and save it for one profile. The
 * profile arrives as CBOR bytes in the fragment arguments, written by newInstance and decoded in
 * onCreate. onViewCreated wires the adapter over the shared avatars list, refreshData fills that
 * list, and display marks the profile's current avatar by position. The bar's Save button calls
 * save, which sends the selected avatar and, on success, updates the profile and session and
 * notifies listener.
 */
package uk.valledor.nomify.fragments.profile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.fragment_avatar.*
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.AvatarAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Avatar
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.Units

class AvatarFragment : BaseFragment() {

    lateinit var user: User
    private lateinit var avatarAdapter: AvatarAdapter
    /**
     * Called with the chosen avatar after a successful save, since the fragment only changes its
     * own decoded copy of the profile.
     */
    var listener: ((Avatar) -> Unit)? = null

    override val barConfig = CustomBarConfig(
            title = "Select Avatar",
            backIcon = R.drawable.ic_arrow_left,
            rightText = "Save",
            backListener = View.OnClickListener {
                fragmentManager?.popBackStack()
            },
            rightListener = View.OnClickListener {
                save()
            }
    )

    /**
     * Shared with avatarAdapter by reference, so it is changed in place and the adapter is
     * notified rather than replaced.
     */
    private val avatars = mutableListOf<Avatar>()

    private val gridLayout
        get() = recyclerView.layoutManager as? GridLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the arguments lack the profile bytes, so the fragment must be created through
        // newInstance.
        user = Cbor.decodeFromByteArray(User.serializer(), requireArguments().getByteArray(ARG_PROFILE)!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_avatar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        avatarAdapter = AvatarAdapter(avatars)
        recyclerView.adapter = avatarAdapter
        recyclerView.layoutManager = GridLayoutManager(view.context, 3)

        // Recomputes the span count on every layout change; it is assigned only when it differs
        // because setting it asks for another layout.
        view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val columns = calculateNumberOfColumns(v)
            if (gridLayout?.spanCount != columns) {
                gridLayout?.spanCount = columns
            }
        }

        swipeRefreshLayout.setOnRefreshListener {
            refreshData(true)
        }

        swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))
        refreshData(false)
        display(user)
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "AvatarFragment")
    }

    private fun refreshData(forceRefresh: Boolean) {
        // The spinner stops on every reply, and a null result keeps the current list; after the
        // list is replaced, display reselects the profile's avatar at its new index.
        Network.profile.getAvatars(forceRefresh) { (data, _) ->
            swipeRefreshLayout?.isRefreshing = false

            if (data == null)
                return@getAvatars

            avatars.clear()
            avatars.addAll(data)
            avatarAdapter.notifyDataSetChanged()

            display(user)
        }
    }

    private fun save() {
        // Does nothing when no avatar is selected.
        val index = avatarAdapter.selectedPosition ?: return
        val avatar = avatars[index]
        progressBar.visibility = View.VISIBLE

        Network.profile.putSelectedAvatar(user.id, avatar.id) { (success, _) ->
            progressBar.visibility = View.GONE
            // On success the profile copy is updated, and when it is the signed-in user's own
            // profile the session user is updated too.
            if (success == true) {
                fragmentManager?.popBackStack()
                user.avatar = avatar

                if (SessionData.user?.id == user.id)
                    SessionData.user?.avatar = avatar

                listener?.invoke(avatar)
                NomAnalytics.logAvatarUpdate(context, user.id == SessionData.user?.id)

            } else {
                Snack.show(view, "We couldn't update your avatar")
            }
        }
    }

    private fun display(profile: User) {
        val index = avatars.indexOfFirst {
            it.id == profile.avatar?.id
        }

        // A negative index means the list is still empty or lacks the profile's avatar, so the
        // selection is left as it was.
        if (index < 0)
            return

        avatarAdapter.selectedPosition = index
        avatarAdapter.notifyDataSetChanged()
    }

    // Most columns (at least 2) that keep each column 110dp wide or more
    private fun calculateNumberOfColumns(view: View): Int {
        val widthDp = Units.convertPixelsToDp(view.width, view.context)
        var columns = 2
        // Pre-increment tests one more column each pass and the loop stops at the first count that
        // is too narrow, hence columns - 1: for 400dp, 3 gives about 133 and passes, 4 gives 100
        // and fails, so 3 is returned.
        while (widthDp / ++columns >= 110) {
            Log.i("@AvatarFragment", "wudth: $widthDp, columns: $columns")
        }

        return columns - 1
    }

    companion object {
        private const val ARG_PROFILE = "profile"

        fun newInstance(user: User): AvatarFragment {
            val fragment = AvatarFragment()
            val bytes = Cbor.encodeToByteArray(User.serializer(), user)
            val args = Bundle()
            args.putByteArray(ARG_PROFILE, bytes)
            fragment.arguments = args
            return fragment
        }
    }
}
