// Stand-in for Google Places' Place: what the user typed into the stand-in autocomplete screen.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(
    val name: String?,
    val address: String?,
    val latLng: LatLng? = null,
    val addressComponents: AddressComponents? = null,
) {
    enum class Field { ADDRESS, NAME, LAT_LNG, ADDRESS_COMPONENTS }
}

class AddressComponent(val name: String, val types: List<String>)

class AddressComponents(private val components: List<AddressComponent>) {
    fun asList(): List<AddressComponent> = components
}
