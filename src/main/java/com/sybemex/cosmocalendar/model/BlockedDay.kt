/*
 * Holds one blocked calendar day with its type and description.
 */
package com.sybemex.cosmocalendar.model

import org.joda.time.LocalDate

data class BlockedDay(val day: LocalDate, val type: String, val description: String)
