/*
 * Builds and immediately shows an alert summarising a user's holiday stats for one holiday year.
 * The title and message use second-person wording when the user is null or matches the session
 * user, and otherwise use the user's first name. Each figure goes through format(), which pairs
 * its text with a plural suffix.
 */
package uk.valledor.nomify.utilities

import android.content.Context

import androidx.appcompat.app.AlertDialog

import uk.valledor.nomify.config.Config
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.network.SessionData

object HolidayStatsAlertBuilder {
    
    /**
     * The show() call inside apply already puts the dialog on screen, so callers get back a
     * builder whose dialog is displayed.
     */
    fun show(context: Context, stats: HolidayStats, user: User?) : AlertDialog.Builder {
        return AlertDialog.Builder(context).apply {
            setTitle(generateTitle(stats, user))
            setMessage(generateMessage(stats, user))
            setPositiveButton("OK") { _, _ -> }
            show()
        }
    }
    
    private fun isCurrentUser(user: User?) : Boolean {
        // A null user counts as the current user, so the third-person branches below only ever run
        // with a non-null user, which their !! relies on.
        return (user == null) || (user.id == SessionData.user?.id)
    }
    
    private fun generateTitle(stats: HolidayStats, user: User?) : String {
        val year = getYearTitle(stats)
        
        return when {
            (isCurrentUser(user)) -> "Your $year Holiday Stats"
            else -> "${user!!.firstname}'s $year Holiday Stats"
        }
    }
    
    private fun getYearTitle(stats: HolidayStats) : String {
        return when {
            (Config.standard.holiday.start.month == 1) -> stats.year.toString()
            else -> {
                // Holiday years not starting in January are shown as a two-digit span: year 2023
                // gives 23 and the title "23/24", and 2005 gives "5/6" with no padding.
                val start = (stats.year - 2000)
                "$start/${start + 1}"
            }
        }
    }
    
    private fun generateMessage(stats: HolidayStats, user: User?) : String {
        val leading = when {
            (isCurrentUser(user)) -> "You have"
            else -> "${user!!.firstname} has"
        }
    
        val personalPro = when {
            (isCurrentUser(user)) -> "your"
            else -> "their"
        }
    
        val remaining = format(stats.remaining)
        val total = format(stats.totalEntitlement)
        val basic = format(stats.entitlement)
        // A missing time-in-lieu or rollover value is shown as 0 days rather than "?".
        val inLieu = format(stats.inLieu ?: 0f)
        val carried = format(stats.carriedOver ?: 0f)
        
        return """
        $leading ${remaining.string} day${remaining.plural} left from $personalPro entitlement of ${total.string} day${total.plural}
        
        ${personalPro.capitalize()} total entitlement is:
        
        Basic ${basic.string} Day${basic.plural}
        + ${inLieu.string} Day${inLieu.plural} Time off in Lieu
        + ${carried.string} Day${carried.plural} Rollover
        """.trimIndent()
    }
    
    private data class FormattedResult(val string: String, val plural: String)
    
    private fun format(number: Float?) : FormattedResult {
        return FormattedResult(
                string = when (number) {
                    null -> "?"
                    else -> HolidayUtils.fractionString(number)
                },
                plural = when (number) {
                    // Only exactly 1 or -1 drops the "s", so 0.5 and a null ("?") both take
                    // "days".
                    1f, -1f -> ""
                    else -> "s"
                }
        )
    }
}
