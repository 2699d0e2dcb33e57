/*
 * Pairs a calendar date with the background state drawn for it.
 */
package com.sybemex.cosmocalendar.model

import com.sybemex.cosmocalendar.selection.BackgroundState
import org.joda.time.LocalDate

data class MetaDay(val date: LocalDate, val state: BackgroundState)
