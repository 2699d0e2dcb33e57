/*
 * Per-day background data: half-day colours, selection state, an associated id and which halves
 * are selectable.
 */
package com.sybemex.cosmocalendar.selection

data class BackgroundState(
        var colorAM: Int?,
        var colorPM: Int?,
        var state: SelectionState,
        var associatedId: String?,
        var isSelectionAMEnabled: Boolean,
        var isSelectionPMEnabled: Boolean
        )
