/*
 * Reads the postcode and country from a place's address components, taking the first component
 * tagged postal_code or country, or null when none is present.
 */
@file:JvmName("LocationEditFragmentKt")

package uk.valledor.nomify.fragments.more

import com.google.android.libraries.places.api.model.Place

internal val Place.postcode: String?
    get() = this.addressComponents
        ?.asList()
        ?.firstOrNull { it.types.contains("postal_code") }
        ?.name

internal val Place.country: String?
    get() = this.addressComponents
        ?.asList()
        ?.firstOrNull { it.types.contains("country") }
        ?.name
