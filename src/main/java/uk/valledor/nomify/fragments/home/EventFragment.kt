/*
 * Shows one event that arrives as CBOR bytes in the fragment arguments. It fills text views with
 * the host, title, body, address and date, loads attendees into a list, and puts a marker on a
 * map. The event is decoded in onCreate, before any view exists, and is drawn from onViewCreated.
 * Because map is still null at that point, the marker is only placed when onMapReady calls display
 * again with the location. Tapping "going" flips the flag and the count at once, sends the change
 * to the network, and rolls both back if the request fails.
 */
package uk.valledor.nomify.fragments.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.util.Locale

import kotlin.properties.Delegates

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

import org.joda.time.format.DateTimeFormat

import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.AttendeeAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.EventLocation
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.views.RecyclerViewWithEmpty

class EventFragment : Fragment(), OnMapReadyCallback {

    /**
     * Assigned from the argument bytes in onCreate, so reading it any earlier throws.
     */
    lateinit var event: Event

    // region mapview

    var map: GoogleMap? = null

    // endregion

    // region going

    var isGoing: Boolean by Delegates.observable(false) { _, _, newValue ->
        val emphasis = context?.getThemeColor(if (newValue) R.attr.primary else R.attr.textMedium) ?: return@observable
        // The observer returns before tinting when there is no context, and the view lookups do
        // nothing before onCreateView. In both cases the flag still changes but the colours do
        // not.
        view?.findViewById<ImageView>(R.id.imageViewTick)?.setColorFilter(emphasis)
        view?.findViewById<TextView>(R.id.textViewGoing)?.setTextColor(emphasis)
    }

    private val attendeesClickListener = View.OnClickListener {
        // Toggles the attendees panel between visible and gone.
        requireView().findViewById<ConstraintLayout>(R.id.layoutAttendees).visibility =
            if (requireView().findViewById<ConstraintLayout>(R.id.layoutAttendees).visibility ==  View.VISIBLE) View.GONE else View.VISIBLE
        // The notch copies the panel's new visibility, so the two show and hide together.
        requireView().findViewById<ImageView>(R.id.imageViewNotch).visibility =
        requireView().findViewById<ConstraintLayout>(R.id.layoutAttendees).visibility
    }

    private val eventGoingClickListener = View.OnClickListener {
        isGoing = !isGoing
        event.isGoing = isGoing
        // Captured so the callback rolls back to the opposite of the value that was sent, even if
        // isGoing has changed since.
        val isCurrentlyGoing = isGoing
        // Optimistic update. For example, tapping while not going with 3 attendees shows 4 before
        // the server answers.
        adjustNumGoing(isCurrentlyGoing)
        Network.events.putGoing(event.id, isCurrentlyGoing) { result ->
            if (!result.isSuccess) {
                isGoing = !isCurrentlyGoing
                event.isGoing = isGoing
                // After the rollback isGoing is false in that example, so this subtracts one and
                // the count returns to 3.
                adjustNumGoing(isGoing)
            }
        }
    }

    // endregion

    // region attendees

    val attendees = mutableListOf<User>()
    /**
     * The adapter is built on this same list instance, so refreshData must mutate it in place
     * rather than replace it.
     */
    val adapter = AttendeeAdapter(attendees)

    // endregion

    // region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument fails here through the non-null assertion, so instances should come
        // from newInstance.
        event = Cbor.decodeFromByteArray(requireArguments().getByteArray(ARG_EVENT)!!)
        // Starts the fetch before the view exists. The callback only touches the list and the
        // adapter, not any views.
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "EventFragment")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        display(event)

        requireView().findViewById<View>(R.id.viewAttendeesClick).setOnClickListener(attendeesClickListener)
        requireView().findViewById<View>(R.id.viewGoingClick).setOnClickListener(eventGoingClickListener)

        val mapFragment = (childFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment)
        mapFragment?.getMapAsync(this)

        // set up recycler view
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerViewAttendees).adapter = adapter
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerViewAttendees).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerViewAttendees).emptyView = requireView().findViewById<TextView>(R.id.textViewEmpty)
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map

        map.uiSettings.isZoomControlsEnabled = true

        display(event.location)
    }

    // endregion

    // region helpers

    private fun refreshData() {
        // The first component of the result is the list. A null list leaves the current attendees
        // as they are.
        Network.events.getAttendees(event.id) { (list) ->
            list?.let {
                attendees.clear()
                attendees.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun display(event: Event) {
        requireView().findViewById<TextView>(R.id.textViewHost).text =
            if (event.isFromCompany) SessionData.company?.name ?: "Company" else event.user?.name ?: ""
        requireView().findViewById<TextView>(R.id.textViewName).text = event.title.trim()
        requireView().findViewById<TextView>(R.id.textViewBody).text = event.body.trim()
        requireView().findViewById<TextView>(R.id.textViewBody).visibility =
            if (requireView().findViewById<TextView>(R.id.textViewBody).text.isNullOrBlank()) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewAddress).text = "${event.location.name}, ${event.location.postcode}"
        requireView().findViewById<TextView>(R.id.textViewTime).text = DateTimeFormat.forPattern("HH:mm").print(event.date.eventDate)
        requireView().findViewById<TextView>(R.id.textViewDate).text = DateTimeFormat.forPattern("dd").print(event.date.eventDate)
        // The month is uppercased with the default locale, for example "Mar" becomes "MAR".
        requireView().findViewById<TextView>(R.id.textViewMonth).text = DateTimeFormat.forPattern("MMM").print(event.date.eventDate).uppercase(Locale.getDefault())
        requireView().findViewById<TextView>(R.id.textViewNumGoing).text = "${event.numGoing}"
        display(event.location)
        // Assigning the flag fires the observer, which tints the going controls.
        isGoing = event.isGoing
    }

    fun display(location: EventLocation) {
        // Does nothing until onMapReady has stored the map.
        val map = map ?: return
        val lat = location.latitude
        val lng = location.longitude
        // If either coordinate is missing, no marker is added and the camera does not move.
        if (lat != null && lng != null) {
            val latlng = LatLng(lat, lng)
            map.addMarker(MarkerOptions().position(latlng).title(location.name))
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12f))
        }
    }

    private fun adjustNumGoing(goingAdjustment: Boolean) {
        // Clamped at zero, so a decrement from 0 stays at 0.
        event.numGoing = kotlin.math.max(0, event.numGoing + (if (goingAdjustment) 1 else -1))
        event.isGoing = goingAdjustment
        view?.findViewById<TextView>(R.id.textViewNumGoing)?.text = "${event.numGoing}"

        val intent = Intent()
        intent.putExtra(ARG_EVENT, Cbor.encodeToByteArray(event))
        // Sets the updated event as the activity result after every change, so the caller receives
        // the latest state.
        getActivity()?.setResult(Params.SUCCESS, intent)
    }

    // endregion

    // region factories

    companion object {

        /**
         * The same key is used for the arguments bundle and the result intent extra.
         */
        private const val ARG_EVENT = "event"

        fun newInstance(event: Event): EventFragment {
            val fragment = EventFragment()
            val bytes = Cbor.encodeToByteArray(event)
            fragment.arguments = Bundle().apply {
                putByteArray(ARG_EVENT, bytes)
            }
            return fragment
        }
    }

    // endregion
}
