package uk.valledor.nomify.utilities

import java.util.Locale
import uk.valledor.nomify.models.core.Country

object Countries {
    /**
     * Every ISO 3166 country with its English name, sorted by name.
     */
    val all: List<Country> by lazy {
        Locale.getISOCountries()
            .map { Country(Locale("", it).getDisplayCountry(Locale.UK), it) }
            .sortedBy { it.name }
    }
}
