/*
 * Turns amounts in minor units into whole-unit strings, with a symbol where one is known.
 */
package uk.valledor.nomify.utilities

object CurrencyFormatter {
    private val symbols: Map<String, String> = mapOf(
        "GBP" to "£",
        "EUR" to "€",
        "USD" to "$",
        "AUD" to "$"
    )

    fun string(amount: Int, currency: String?): String {
        // Integer division truncates, so 1299 with GBP gives £12 and with XYZ gives 12 XYZ.
        val amount = amount / 100
        if (currency == null) return "$amount"
        val symbol = symbols[currency] ?: return "$amount $currency"
        return "$symbol$amount"
    }
}
