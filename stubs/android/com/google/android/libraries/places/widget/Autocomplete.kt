// Stand-in for Google Places' autocomplete (it needs Google's servers): a plain screen where the
// user types the place's name, address, postcode and country, returned as a Place.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AddressComponents
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {
    private val keys = listOf("name", "address", "postal_code", "country")

    class IntentBuilder(private val mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        // The mode and field list are ignored here, while Places uses them to choose the screen
        // style and which Place fields come back.
        fun build(context: Context): Intent = Intent(context, AutocompleteActivity::class.java)
    }

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        val (name, address, postcode, country) = keys.map { intent.getStringExtra(it)?.takeIf(String::isNotBlank) }
        val components = listOfNotNull(
            postcode?.let { AddressComponent(it, listOf("postal_code")) },
            country?.let { AddressComponent(it, listOf("country")) },
        )
        // latLng is always null in this stub, even when LAT_LNG is asked for.
        return Place(name, address, null, AddressComponents(components))
    }

    class AutocompleteActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val fields = keys.map { key -> EditText(this).apply { hint = key.replace('_', ' ') } }
            val done = Button(this).apply { text = "Use this place" }
            done.setOnClickListener {
                val result = Intent()
                keys.zip(fields).forEach { (key, field) -> result.putExtra(key, field.text.toString()) }
                setResult(RESULT_OK, result)
                finish()
            }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                fields.forEach { addView(it) }
                addView(done)
            })
        }
    }
}
