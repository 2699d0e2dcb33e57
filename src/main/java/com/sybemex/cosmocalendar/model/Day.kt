package com.sybemex.cosmocalendar.model

import java.util.Calendar
import org.joda.time.LocalDate

/**
 * One calendar day. Equality is by date, so a Day is a stable map key; calendar is a fresh copy on
 * each read.
 */
data class Day(val date: LocalDate) {
    val calendar: Calendar
        get() = date.toDateTimeAtStartOfDay().toGregorianCalendar()
}
