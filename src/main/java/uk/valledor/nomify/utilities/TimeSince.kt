/*
 * Turns a timestamp into an English relative phrase such as "3 days ago". The Joda Period from
 * date to now is computed once, at construction, and classified into a DisplayPeriod, so the
 * phrase is fixed from then on. getLongString then maps that period to text. The largest nonzero
 * unit wins, with separate one-unit cases for singular wording. Under a minute, or a future date
 * that yields negative fields, reads "Just now".
 */
package uk.valledor.nomify.utilities

import org.joda.time.DateTime
import org.joda.time.Period

class TimeSince(val date: DateTime) {
    /**
     * The count-free classes stand for exactly one unit, so the text can say "1 year" instead of
     * pluralising.
     */
    private sealed class DisplayPeriod {
        class Year(): DisplayPeriod()
        class Month(): DisplayPeriod()
        class Week(): DisplayPeriod()
        class Day(): DisplayPeriod()
        class Hour(): DisplayPeriod()
        class Minute(): DisplayPeriod()
        class Now(): DisplayPeriod()
        class Years(val num: Int): DisplayPeriod()
        class Months(val num: Int): DisplayPeriod()
        class Weeks(val num: Int): DisplayPeriod()
        class Days(val num: Int): DisplayPeriod()
        class Hours(val num: Int): DisplayPeriod()
        class Minutes(val num: Int): DisplayPeriod()
    }

    private val period = period(date)

    fun getLongString(): String {
        return when (val p = period) {
            is DisplayPeriod.Year -> "1 year ago"
            is DisplayPeriod.Month -> "1 month ago"
            is DisplayPeriod.Week -> "1 week ago"
            is DisplayPeriod.Day -> "1 day ago"
            is DisplayPeriod.Hour -> "1 hour ago"
            is DisplayPeriod.Minute -> "1 minute ago"
            is DisplayPeriod.Now -> "Just now"
            is DisplayPeriod.Years -> "${p.num} years ago"
            is DisplayPeriod.Months -> "${p.num} months ago"
            is DisplayPeriod.Weeks -> "${p.num} weeks ago"
            is DisplayPeriod.Days -> "${p.num} days ago"
            is DisplayPeriod.Hours -> "${p.num} hours ago"
            is DisplayPeriod.Minutes -> "${p.num} minutes ago"
        }
    }

    private fun period(since: DateTime): DisplayPeriod {
        // Each Period field is a remainder after the larger units, so 10 days gives weeks 1 and
        // days 3, which hits the weeks == 1 branch and reads "1 week ago".
        val elapsed = Period(since, DateTime())

        return when {
            elapsed.years > 1 -> DisplayPeriod.Years(elapsed.years)
            elapsed.years == 1 -> DisplayPeriod.Year()
            elapsed.months > 1 -> DisplayPeriod.Months(elapsed.months)
            elapsed.months == 1 -> DisplayPeriod.Month()
            elapsed.weeks > 1 -> DisplayPeriod.Weeks(elapsed.weeks)
            elapsed.weeks == 1 -> DisplayPeriod.Week()
            elapsed.days > 1 -> DisplayPeriod.Days(elapsed.days)
            elapsed.days == 1 -> DisplayPeriod.Day()
            elapsed.hours > 1 -> DisplayPeriod.Hours(elapsed.hours)
            elapsed.hours == 1 -> DisplayPeriod.Hour()
            elapsed.minutes > 1 -> DisplayPeriod.Minutes(elapsed.minutes)
            elapsed.minutes == 1 -> DisplayPeriod.Minute()
            else -> DisplayPeriod.Now()
        }
    }
}
