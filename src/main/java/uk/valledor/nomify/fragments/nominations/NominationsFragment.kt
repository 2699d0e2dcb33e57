/*
 * Lists nominations in a swipe-to-refresh RecyclerView and opens a NominateFragment for a tapped
 * one. The starting list travels in the fragment arguments as CBOR bytes written by newInstance
 * and decoded in onCreate. The adapter is also built in onCreate, so it must run before
 * onViewCreated attaches it. Each onStart fetches nominations through Network.nominations, and a
 * swipe forces a fresh fetch. Results replace the contents of the items list in place, and the
 * adapter is told the whole set changed.
 */
package uk.valledor.nomify.fragments.nominations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.fragment_nominations.*
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.NominationsAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.nominations.Nomination
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.views.SimpleDivider

class NominationsFragment : BaseFragment() {
    override val barConfig = CustomBarConfig(title = "Your Nominations", leftIcon = R.drawable.ic_arrow_left, leftListener = { baseActivity?.unwindFragment() })

    /**
     * Reassigned only in onCreate; after that, refreshes change the contents of this same list
     * object, which is the one passed to the adapter.
     */
    private var items = mutableListOf<Nomination>()
    private lateinit var adapter: NominationsAdapter

    companion object {
        private const val ARG_NOMINATIONS = "nominations"

        fun newInstance(nominations: List<Nomination>): NominationsFragment {
            val fragment = NominationsFragment()
            val args = Bundle()
            args.putByteArray(ARG_NOMINATIONS, Cbor.encodeToByteArray(ListSerializer(Nomination.serializer()), nominations))
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the fragment was built without newInstance, since only newInstance
        // stores this key.
        items = Cbor.decodeFromByteArray(ListSerializer(Nomination.serializer()), requireArguments().getByteArray(ARG_NOMINATIONS)!!).toMutableList()
        adapter = NominationsAdapter(items, ::handleClick)
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "NominationsFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_nominations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = null
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.emptyView = textViewEmpty
        recyclerView.adapter = adapter
        // A pull passes forceRefresh as true, whereas onStart uses the default of false.
        swipeRefreshLayout.setOnRefreshListener { refreshData(true) }
        swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))
        recyclerView.addItemDecoration(SimpleDivider(recyclerView.context))
    }

    override fun onStart() {
        super.onStart()
        refreshData()
    }

    internal fun handleClick(view: View, nomination: Nomination) {
        val frag = NominateFragment.newInstance(nomination)
        baseActivity?.presentFragment(frag)
    }

    private fun refreshData(forceRefresh: Boolean = false) {
        Network.nominations.get(forceRefresh) { (data) ->
            swipeRefreshLayout?.isRefreshing = false
            // A null result leaves the list currently shown unchanged.
            data?.let { items ->
                this@NominationsFragment.items.clear()
                this@NominationsFragment.items.addAll(items)
                adapter.notifyDataSetChanged()
            }
        }

        if (forceRefresh) {
            // Only a forced refresh also asks for awards, and the empty callback discards that
            // result here.
            Network.nominations.getAwards(forceRefresh) { }
        }
    }
}
