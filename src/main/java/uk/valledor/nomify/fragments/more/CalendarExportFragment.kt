/*
 * Shows the calendar export links in a pull-to-refresh list, and tapping an entry copies its link
 * to the clipboard, shows a snackbar and logs an analytics event. Loading starts in onCreate,
 * before any view exists. Each network callback rebuilds the shared items list that the adapter
 * was built on, then notifies the adapter. The holiday and events sources are each fetched only
 * when enabled in Config.
 */
package uk.valledor.nomify.fragments.more

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_calendar_export.view.*
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.CalendarExportAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.holiday.ExportLink
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.views.SimpleDivider

class CalendarExportFragment : BaseFragment() {

    companion object {
        fun newInstance(): CalendarExportFragment =
                CalendarExportFragment()
    }

    override val barConfig: CustomBarConfig = CustomBarConfig(
            title = "Calendar Exports",
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = View.OnClickListener { baseActivity?.unwindFragment() }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_calendar_export, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callbacks reach the view only through view?, so a response that arrives before or
        // after the view exists skips the UI updates but still fills items.
        refreshData(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the view is recreated (for example on return from the back stack) this runs again
        // while items and adapter keep their data, so the list is reattached without refetching.
        requireView().recyclerView.layoutManager = null
        requireView().recyclerView.layoutManager =
                LinearLayoutManager(context)
        requireView().recyclerView.emptyView = requireView().progressSpinner
        requireView().recyclerView.adapter = adapter
        requireView().swipeRefreshLayout.setOnRefreshListener {
            // The first load passes false and a swipe passes true.
            refreshData(true)
        }
        requireView().swipeRefreshLayout.setColorSchemeColors(
                view.context.getThemeColor(R.attr.primaryDark)
        )
        requireView().recyclerView.addItemDecoration(SimpleDivider(requireView().recyclerView.context))
    }

    /**
     * The adapter holds this same list, so it is refilled in place rather than replaced.
     */
    val items: MutableList<ExportLink> = mutableListOf()
    /**
     * If the clipboard service is unavailable, nothing happens: no clip, snackbar or log.
     */
    private val clickListener: (ExportLink) -> Unit = { it: ExportLink ->
        (activity?.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                ?.let { manager ->
                    val clipData = ClipData.newPlainText(it.name, it.link)
                    manager.setPrimaryClip(clipData)

                    Snack.show(view, "iCalendar Link Copied to Clipboard")

                    NomAnalytics.logCalendarLinkCopy(context, it.name)
                }
    }
    val adapter = CalendarExportAdapter(items, clickListener)

    /** REFRESH DATA */

    fun refreshData(forceRefresh: Boolean) {
        // Holiday links go first, event links after them
        val allItems = mutableListOf<ExportLink>()

        if (Config.standard.holiday.isActive) {
            // allItems is local to this call, so each refresh starts empty. Inserting at index 0
            // keeps holiday links first whichever response lands first: events [E1, E2] then
            // holiday [H1] gives [H1, E1, E2].
            Network.holiday.getExportLinks(forceRefresh) { (value) ->
                view?.swipeRefreshLayout?.isRefreshing = false
                // The spinner is hidden even when the response carries no value.
                view?.progressSpinner?.visibility = View.GONE

                // A null value leaves the previously shown items untouched.
                if (value != null) {
                    allItems.addAll(0, value)
                    items.clear()
                    items.addAll(allItems)
                    adapter.notifyDataSetChanged()
                }
            }
        }
        if (Config.standard.events.isActive) {
            Network.events.getExportLinks(forceRefresh) { (value) ->
                view?.swipeRefreshLayout?.isRefreshing = false
                view?.progressSpinner?.visibility = View.GONE

                if (value != null) {
                    allItems.addAll(value)
                    items.clear()
                    items.addAll(allItems)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

}
