/*
 * Turns holiday data into display values: day counts from full or half-day selections, formatted
 * numbers and holiday-year labels, and the tinted and blocked days the calendar library draws.
 * count feeds countString, string and fractionString. The two convert overloads map requests and
 * blocked days into that library's day models.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import androidx.core.graphics.ColorUtils
import com.sybemex.cosmocalendar.model.BlockedDay
import com.sybemex.cosmocalendar.model.MetaDay
import com.sybemex.cosmocalendar.selection.BackgroundState
import com.sybemex.cosmocalendar.selection.SelectionState
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.holiday.HolidayBlockedDay
import uk.valledor.nomify.models.holiday.HolidayDate
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStatus

object HolidayUtils {
    /**
     * Sums the days, with a full day counting 1 and a morning or afternoon counting 0.5, so FULL,
     * MORNING, NONE gives 1.5 and an empty list gives 0.
     */
    fun count(days: List<HolidayDate>): Float {
        return days.fold(0f) { acc, date ->
            acc + when (date.type) {
                SelectionState.FULL -> 1f
                SelectionState.MORNING -> 0.5f
                SelectionState.AFTERNOON -> 0.5f
                else -> 0f
            }
        }
    }

    fun countString(days: List<HolidayDate>): String {
        return string(count(days))
    }

    fun string(count: Float): String {
        // Whole counts drop the decimal point, so 3.0 gives "3", while 2.5 gives "2.5" using the
        // default locale's separator.
        return when (count % 1 == 0f) {
            true -> count.toInt().toString()
            else -> "%.1f".format(count)
        }
    }

    fun fractionString(count: Float): String {
        if (count == 0.5f) {
            return "½"
        } else if (count % 1 == 0.5f) {
            return string(count - 0.5f) + "½"
        } else {
            return string(count)
        }
    }

    // A holiday year starting in January is a single calendar year, otherwise it is shown as e.g. "23/24"
    fun yearString(year: Int): String {
        // Other start months use two-digit years with no zero padding, so 2023 gives "23/24" but
        // 2009 gives "9/10".
        return when {
            Config.standard.holiday.start.month ==
                    1 -> year.toString()
            else -> year.minus(2000).toString() + "/" + year.minus(2000).plus(1).toString()
        }
    }

    /**
     * Builds one calendar day for each requested date, tinted by the request's response: approved
     * uses the success color, rejected uses the error color, and no response or any other status
     * uses the warning color.
     */
    fun convert(
        requests: List<HolidayRequest>,
        context: Context
    ): Set<MetaDay> {
        val set = mutableSetOf<MetaDay>()
        requests.forEach {
            val color = context.getThemeColor(
                when (it.response?.status) {
                    HolidayStatus.APPROVED -> R.attr.success
                    HolidayStatus.REJECTED -> R.attr.error
                    else -> R.attr.warning
                }
            )
            // An alpha of 60 out of 255 keeps the tint light.
            val alphaColor = ColorUtils.setAlphaComponent(color, 60)
            val strike = it.response?.status == HolidayStatus.REJECTED

            it.days.forEach { day ->
                val left = when (day.type) {
                    SelectionState.FULL -> alphaColor
                    SelectionState.MORNING -> alphaColor
                    SelectionState.AFTERNOON -> null
                    SelectionState.NONE -> null
                }

                val right = when (day.type) {
                    SelectionState.FULL -> alphaColor
                    SelectionState.MORNING -> null
                    SelectionState.AFTERNOON -> alphaColor
                    SelectionState.NONE -> null
                }

                // The untaken half is always struck through, and a taken half is struck through
                // only for a rejected request.
                val strikeLeft = when (day.type) {
                    SelectionState.FULL -> strike
                    SelectionState.MORNING -> strike
                    SelectionState.AFTERNOON -> true
                    SelectionState.NONE -> true
                }

                val strikeRight = when (day.type) {
                    SelectionState.FULL -> strike
                    SelectionState.MORNING -> true
                    SelectionState.AFTERNOON -> strike
                    SelectionState.NONE -> true
                }

                // Each day carries its request's id in its background state.
                set.add(
                    MetaDay(
                        day.day,
                        BackgroundState(
                            left,
                            right,
                            day.type,
                            it.id,
                            strikeLeft,
                            strikeRight
                        )
                    )
                )
            }
        }
        return set
    }

    /**
     * Each blocked day keeps its own description. Only when that is null does it fall back to a
     * generic text, chosen by whether the day is a public holiday.
     */
    fun convert(days: List<HolidayBlockedDay>): Set<BlockedDay> {
        return days.map { day ->
            BlockedDay(
                day.day,
                day.type,
                day.description ?: if (day.isPublicHoliday) {
                    "This day is a public holiday"
                } else {
                    "This day is reserved"
                }
            )
        }.toSet()
    }
}
