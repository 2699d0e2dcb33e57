/*
 * A LinearLayoutManager subclass that adds nothing beyond its context constructor.
 */
package uk.valledor.nomify.fragments.holiday

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class HolidayLinearLayout(context: Context) : LinearLayoutManager(context)
