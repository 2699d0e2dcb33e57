package com.sybemex.cosmocalendar.selection

/**
 * How much of a day is selected on the calendar: not at all, the whole day, or one half of it.
 */
enum class SelectionState {
    NONE,
    FULL,
    MORNING,
    AFTERNOON
}
