/*
 * Counts app launches and records the first launch time in the private "apprater" preferences,
 * then shows a rate dialog once both thresholds are met. appLaunched must run on each launch, and
 * it shares its preferences editor with the dialog's button handlers. Rating opens the store page
 * through a market URI, and either rating or declining sets dontshowagain, which stops all further
 * counting.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.appcompat.app.AlertDialog

object AppRater {
    private val APP_TITLE = "Nomify"
    private val APP_PNAME = "uk.valledor.nomify"

    private val DAYS_UNTIL_PROMPT = 7
    private val LAUNCHES_UNTIL_PROMPT = 7

    fun appLaunched(mContext: Context) {
        val prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        // Once this flag is set, launches are no longer counted.
        if (prefs.getBoolean("dontshowagain", false)) {
            return
        }

        val editor = prefs.edit()

        val launch_count = prefs.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launch_count)

        var date_firstLaunch:Long = prefs.getLong("date_firstlaunch", 0)
        // Zero means no first launch time has been stored yet.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            editor.putLong("date_firstlaunch", date_firstLaunch)
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Seven days is 7*24*60*60*1000 = 604,800,000 ms, which still fits in Int arithmetic.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor)
            }
        }

        editor.apply()
    }

    private fun showRateDialog(mContext: Context, editor: SharedPreferences.Editor) {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("Rate $APP_TITLE")
        builder.setMessage("If you're enjoying $APP_TITLE, please take a moment to rate it. Thanks for your support!")
        builder.setPositiveButton("Rate $APP_TITLE")
            { dialog, which ->
                mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP_PNAME")))
                editor.putBoolean("dontshowagain", true)
                editor.apply()
            }

        // Stores nothing, so the dialog appears again on the next launch.
        builder.setNeutralButton("Remind me later") { dialog, which -> }

        builder.setNegativeButton("No, thanks") { dialog, which ->
            editor.putBoolean("dontshowagain", true)
            editor.apply()
        }

        builder.show()
    }
}
