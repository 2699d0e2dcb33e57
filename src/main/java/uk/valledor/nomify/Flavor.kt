/*
 * Build variants of the app, chosen from BuildConfig by App.flavor.
 */
package uk.valledor.nomify

enum class Flavor {
    NOMIFY,
    STAFFLEAVE
}
