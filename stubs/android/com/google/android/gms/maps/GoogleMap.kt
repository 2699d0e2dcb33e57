// Stand-in for the Maps SDK (Google's renderer and servers can't be had): the map accepts markers
// and camera moves and keeps them, and its fragment shows the last marker's title as text.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class UiSettings {
    var isZoomControlsEnabled = false
}

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap internal constructor(private val onChange: () -> Unit) {
    val uiSettings = UiSettings()
    val markers = mutableListOf<Marker>()
    var camera: CameraUpdate? = null
        private set

    fun addMarker(options: MarkerOptions): Marker? = Marker(options).also { markers.add(it); onChange() }

    /**
     * This stub only stores the update for reading later and draws nothing, whereas the real SDK
     * repositions the map's camera at once.
     */
    fun moveCamera(update: CameraUpdate) {
        camera = update
    }
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap { label?.text = markerText() }
    private var label: TextView? = null

    private fun markerText(): String = map.markers.lastOrNull()?.options?.title ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            text = markerText()
            label = this
        }

    fun getMapAsync(callback: OnMapReadyCallback) {
        callback.onMapReady(map)
    }
}
