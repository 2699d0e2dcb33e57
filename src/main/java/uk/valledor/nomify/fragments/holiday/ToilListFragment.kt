/*
 * Shows one user's time off in lieu as a list and lets rows be swiped away for deletion, with an
 * undo. The user arrives as CBOR bytes in the fragment arguments: newInstance writes them and
 * onCreate decodes them, before onViewCreated and barConfig read user.firstname. The view loads
 * the list through refresh. A swipe goes through deleteAction to deleteCallback, which takes the
 * row out of the local list and shows a snackbar. The server delete is sent only when the snackbar
 * closes without Undo, and a failed delete puts the row back.
 */
package uk.valledor.nomify.fragments.holiday

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar

import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.ToilAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.Toil
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.SwipeAction
import uk.valledor.nomify.utilities.SwipeActionCallback
import uk.valledor.nomify.views.RecyclerViewWithEmpty
import uk.valledor.nomify.views.SimpleDivider

class ToilListFragment : BaseFragment() {

    /**
     * Set only in onCreate, and only when ARG_USER is present; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var user: User
    private lateinit var adapter: ToilAdapter

    /**
     * The adapter is built on this same list, so each change to it is followed by a matching
     * adapter notify call.
     */
    private val items = mutableListOf<Toil>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.getByteArray(ARG_USER)?.let {
            user = Cbor.decodeFromByteArray(User.serializer(), it)
        }

        adapter = ToilAdapter(items)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_toil_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.textViewEmpty).text =
            "${user.firstname}'s time off in lieu will appear here."

        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager = null
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)
            .emptyView = requireView().findViewById(R.id.textViewEmpty)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener { refresh() }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(
            view.context.getThemeColor(R.attr.primaryDark)
        )

        val swipeActionCallback = SwipeActionCallback(
            view.context,
            deleteAction
        )
        // A swipe on a row calls deleteCallback through deleteAction with the row's index.
        ItemTouchHelper(swipeActionCallback).attachToRecyclerView(requireView().findViewById(R.id.recyclerView))

        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)
            .addItemDecoration(SimpleDivider(requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).context))

        refresh()
    }

    protected override val barConfig: CustomBarConfig get() {
        return CustomBarConfig(
            title = "${user.firstname}'s Time Off in Lieu",
            rightIcon = R.drawable.ic_circle_plus,
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = View.OnClickListener {
                baseActivity?.unwindFragment()
            }, rightListener = View.OnClickListener {
                baseActivity?.presentFragment(ToilDetailFragment.newInstance(user))
            }
        )
    }

    /**
     * The spinner stops on every response, but the rows are replaced only when a result came back,
     * so a failed load keeps the old list. The view may already be gone when the callback runs,
     * hence the safe call.
     */
    fun refresh() {
        Network.profile.getToil(user.id) {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                ?.isRefreshing = false

            if (it.result != null) {
                items.clear()
                items.addAll(it.result)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The index must lie within 0..items.size; for example, 2 in a three-row list puts the item
     * back as the third row.
     */
    private fun undoDelete(index: Int, item: Toil) {
        items.add(index, item)
        adapter.notifyItemInserted(index)
    }

    /**
     * Declared before deleteAction, because property initializers run in order and deleteAction
     * captures this value.
     */
    private val deleteCallback: (Int, RecyclerView.ViewHolder) -> Unit = { index, _ ->
        val item = items[index]

        items.removeAt(index)
        adapter.notifyItemRemoved(index)
        // The rows above this one, so that it goes back below those still listed
        val above = items.take(index)

        val deleteSnackbar = Snackbar.make(
            requireView(), "Time Off in Lieu deleted", Snackbar.LENGTH_LONG
        ).apply {
            // Undo puts the row back at the index it was swiped from, without any server call.
            setAction("Undo") {
                undoDelete(index, item)
            }

            addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // The undo action has already restored the item; otherwise delete it on the server
                    when (event) {
                        DISMISS_EVENT_ACTION -> return
                        else -> {
                            // Any other dismissal, such as a timeout or a swipe on the snackbar,
                            // sends the delete. Example: with rows A, B, C, D, deleting C gives
                            // above = [A, B]. If B is deleted meanwhile and then C's server delete
                            // fails, only A is still counted, so C returns at index 1 and the list
                            // becomes A, C, D.
                            Network.profile.deleteToil(user.id, item.id) {
                                // A failed server delete puts the item back below the rows
                                // that were above it and are still listed.
                                if (!it.isSuccess) undoDelete(items.count { row -> row in above }, item)
                            }
                        }
                    }
                }
            })
        }
        deleteSnackbar.show()
    }

    private val deleteAction = SwipeAction(
        "Delete",
        didSwipe = deleteCallback
    )

    companion object {
        private const val ARG_USER = "user"

        // The user is stored as CBOR bytes under ARG_USER, the same form that onCreate decodes.
        fun newInstance(user: User): ToilListFragment {
            val fragment = ToilListFragment()
            val args = Bundle()
            args.putByteArray(ARG_USER, Cbor.encodeToByteArray(User.serializer(), user))
            fragment.arguments = args
            return fragment
        }
    }
}
