package uk.valledor.nomify.fragments.holiday

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Private to this file, so no other file can use it.
 */
private class HolidayLinearLayout(context: Context) : LinearLayoutManager(context)
