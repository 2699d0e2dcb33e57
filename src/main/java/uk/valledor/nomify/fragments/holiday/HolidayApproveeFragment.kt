/*
 * Shows a user's holiday approvees in a list where any row can be swiped away, with an Undo
 * snackbar shown before the removal is sent to the server. The user and the approvee list arrive
 * CBOR-encoded in the arguments set by newInstance and are decoded in onCreate, which must run
 * before barConfig or the adapter is used. When the snackbar closes without Undo,
 * Network.profile.deleteApprover is called; on success didDeleteListener is told, and on failure
 * the row is put back.
 */
package uk.valledor.nomify.fragments.holiday

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.fragment_holiday_approvee.*
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.HolidayApproveeAdapter
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.SwipeAction
import uk.valledor.nomify.utilities.SwipeActionCallback
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.views.SimpleDivider

class HolidayApproveeFragment : BaseFragment() {

    /**
     * Called with the removed approvee only once the server has accepted the deletion, not when
     * the row is swiped.
     */
    var didDeleteListener: ((User) -> Unit)? = null

    private lateinit var adapter: HolidayApproveeAdapter
    /**
     * Passed to the adapter and edited in place by the swipe and undo handlers, each edit followed
     * by the matching adapter notification so the rows and the list stay in step.
     */
    lateinit var approvees: MutableList<User>
    lateinit var user: User

    override val barConfig: CustomBarConfig get() {
        return CustomBarConfig(
            title = "${user.firstname}'s Approvees",
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = View.OnClickListener { baseActivity?.unwindFragment() }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! calls throw if the fragment was built without the newInstance arguments, and
        // approvees must be decoded before the adapter is made below.
        approvees = Cbor.decodeFromByteArray(
            ListSerializer(User.serializer()),
            requireArguments().getByteArray(ARG_APPROVEES)!!
        ).toMutableList()
        user = Cbor.decodeFromByteArray(
            User.serializer(),
            requireArguments().getByteArray(ARG_USER)!!
        )

        adapter = HolidayApproveeAdapter(approvees)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_holiday_approvee, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = null
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(SimpleDivider(recyclerView.context))

        // Without a context the method returns early and no swipe handling is attached.
        val callback = SwipeActionCallback(context ?: return, deleteAction)
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
    }

    /**
     * Declared above deleteAction because property initialisers run in order, and deleteAction
     * reads this value when it is built.
     */
    private val deleteCallback: (position: Int, viewHolder: RecyclerView.ViewHolder) -> Unit =
        { position, _ ->
            val approvee = approvees[position]
            approvees.removeAt(position)
            adapter.notifyItemRemoved(position)
            // The rows above this one, so that it goes back below those still listed
            val above = approvees.take(position)

            Snackbar.make(requireView(), "Approvee Removed", Snackbar.LENGTH_LONG).apply {
                setAction("Undo") {
                    undoDelete(position, approvee)
                }
                addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        // Tapping Undo dismisses with DISMISS_EVENT_ACTION after the row is
                        // already restored, so only the other ways of closing (timeout, swipe, a
                        // newer snackbar) commit the deletion.
                        if (event != DISMISS_EVENT_ACTION) {
                            // Example: with rows A, B, C, D and C swiped at 2, above is A, B; if B
                            // is removed before this call fails, the count gives 1 and C returns
                            // at index 1, just after A.
                            Network.profile.deleteApprover(approvee.id, user.id) { result ->
                                if (result.isSuccess) {
                                    didDeleteListener?.invoke(approvee)
                                } else {
                                    // On failure the row is reinserted below the rows that were
                                    // above it and are still listed, and the error is shown.
                                    undoDelete(approvees.count { it in above }, approvee)
                                    Snack.show(
                                        this@HolidayApproveeFragment.view,
                                        result.error ?: errorMessage("remove", "holiday approvee")
                                    )
                                }
                            }
                        }
                    }
                })
                show()
            }
        }

    // Swipe to remove functionality
    private val deleteAction = SwipeAction(
        text = "Remove",
        didSwipe = deleteCallback
    )

    /**
     * position must lie in 0..approvees.size or add throws IndexOutOfBoundsException.
     */
    private fun undoDelete(position: Int, approvee: User) {
        approvees.add(position, approvee)
        adapter.notifyItemInserted(position)
    }


    companion object {

        private const val ARG_USER = "user"

        private const val ARG_APPROVEES = "approvees"

        /**
         * Stores both values as CBOR bytes under the keys that onCreate reads back.
         */
        fun newInstance(approvees: List<User>, user: User) =
            HolidayApproveeFragment().apply {
                arguments = Bundle().apply {
                    putByteArray(ARG_APPROVEES, Cbor.encodeToByteArray(ListSerializer(User.serializer()), approvees))
                    putByteArray(ARG_USER, Cbor.encodeToByteArray(User.serializer(), user))
                }
            }
    }
}
