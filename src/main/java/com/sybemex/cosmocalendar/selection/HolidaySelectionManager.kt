/*
 * Tracks which half of each day is selected, plus background colours and blocked days, in three
 * maps keyed by Day. Changes are reported through the constructor callbacks. toggleDay checks
 * blocked days first, then the day's background, to decide which halves may be selected. Turning
 * isEnabled off clears every selection.
 */
package com.sybemex.cosmocalendar.selection

import com.sybemex.cosmocalendar.model.BlockedDay
import com.sybemex.cosmocalendar.model.Day
import com.sybemex.cosmocalendar.selection.SelectionState.*
import kotlin.properties.Delegates

class HolidaySelectionManager(private val onDaySelectedListener: (day: Day, SelectionState) -> Unit,
                              private val onIdSelectedListener: (id: String) -> Unit,
                              private val onBlockedDaySelectedListener: (day: Day, blockedDay: BlockedDay) -> Unit) {

    /**
     * Selection per day; a missing key reads as NONE.
     */
    private val days = HashMap<Day, SelectionState>()
    private val dayBackgrounds = HashMap<Day, BackgroundState>()
    private val blockedDays = HashMap<Day, BlockedDay>()

    /**
     * Setting this to false removes each selection and calls the listener with NONE for every
     * removed day; setting it back to true restores nothing.
     */
    var isEnabled: Boolean by Delegates.observable(true) {
        _, _, isEnabled ->
        if (!isEnabled) {
            // iterate over a copy, removeDaySelection modifies the map
            days.keys.toList().forEach {
                removeDaySelection(it)
            }
        }
    }

    fun toggleDay(day: Day) {
        if (!isEnabled) return

        // Blocked days never change selection; the blocked-day listener is called instead.
        val blockedDay = blockedDays[day]
        if (blockedDay != null) {
            onBlockedDaySelectedListener(day, blockedDay)
            return
        }

        val background = dayBackgrounds[day]
        // With no background set, both halves count as selectable.
        val isMorningEnabled = background?.isSelectionAMEnabled ?: true
        val isAfternoonEnabled = background?.isSelectionPMEnabled ?: true

        // Example: only PM is enabled and the day is unselected, so it becomes AFTERNOON; a second
        // toggle sets NONE. If neither half is enabled, nothing is stored and the listener gets
        // NONE.
        if (days[day] == NONE || days[day] == null) {
            if (isMorningEnabled && isAfternoonEnabled) {
                days[day] = FULL
            } else if (isMorningEnabled) {
                days[day] = MORNING
            } else if (isAfternoonEnabled) {
                days[day] = AFTERNOON
            }
        } else {
            days[day] = NONE
        }

        onDaySelectedListener(day, days[day] ?: NONE)
    }

    /**
     * Stores the state directly, skipping the isEnabled, blocked-day and half-day checks that
     * toggleDay applies.
     */
    fun setDayState(day: Day, state: SelectionState) {

        days[day] = state
        onDaySelectedListener(day, state)
    }

    fun getDaySelection(day: Day): SelectionState = days[day] ?: NONE

    /**
     * Unlike removeDaySelection, this makes no listener calls.
     */
    fun clearSelections() {
        days.clear()
    }

    fun removeDaySelection(day: Day) {
        days.remove(day)
        // The key was just removed, so this always reports NONE.
        onDaySelectedListener(day, days[day] ?: NONE)
    }

    /**
     * Mutates the passed state: null colours inherit the stored ones, and the enable flags can
     * only be switched off. Example: if stored AM is disabled and the new AM is enabled, AM stays
     * disabled until removeDayBackground or clearBackgrounds runs.
     */
    fun setDayBackground(day: Day, state: BackgroundState) {
        val currentBackground = dayBackgrounds[day]
        if (state.colorAM == null) {
            state.colorAM = currentBackground?.colorAM
        }
        if (state.colorPM == null) {
            state.colorPM = currentBackground?.colorPM
        }
        if (currentBackground != null) {
            //need ANDING, not just assigning
            state.isSelectionAMEnabled = currentBackground.isSelectionAMEnabled && state.isSelectionAMEnabled
            state.isSelectionPMEnabled = currentBackground.isSelectionPMEnabled && state.isSelectionPMEnabled
        }
        dayBackgrounds[day] = state
    }

    fun getDayBackground(day: Day): BackgroundState? {
        return dayBackgrounds[day]
    }

    fun removeDayBackground(day: Day) {
        dayBackgrounds.remove(day)
    }

    fun clearBackgrounds() {
        dayBackgrounds.clear()
    }

    fun setBlockedDay(day: Day, blockedDay: BlockedDay) {
        blockedDays[day] = blockedDay
    }

    fun getBlockedDay(day: Day): BlockedDay? = blockedDays[day]

    fun clearBlockedDays() {
        blockedDays.clear()
    }

    fun notifyIdSelected(id: String) {
        onIdSelectedListener(id)
    }

}
