// Stand-in for Google Places (its autocomplete needs Google's servers): the user types the place.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    var apiKey: String? = null
        private set

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }
}
