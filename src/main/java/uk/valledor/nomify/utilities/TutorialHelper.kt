/*
 * Records per device whether two tutorials have been shown, and plays a step-by-step highlight
 * tutorial over chosen views. show turns each Item with a non-null view into a themed showcase
 * step and runs them in list order as one sequence. The flags live in the app's default shared
 * preferences under fixed keys, and show neither reads nor sets them.
 */
package uk.valledor.nomify.utilities

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import androidx.core.content.edit
import androidx.core.graphics.ColorUtils
import uk.valledor.nomify.App
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

object TutorialHelper {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext)

    /**
     * Reads false until first written, so a fresh install reports the tutorial as not shown.
     */
    var holidayTutorialShown: Boolean
        get() {
            return prefs.getBoolean(HOLIDAY_KEY, false)
        }
        set(newValue) {
            prefs.edit { putBoolean(HOLIDAY_KEY, newValue) }
        }

    var moreTutorialShown: Boolean
        get() {
            return prefs.getBoolean(MORE_KEY, false)
        }
        set(newValue) {
            prefs.edit { putBoolean(MORE_KEY, newValue) }
        }

    fun show(items: List<Item>, activity: Activity) {
        val sequence = MaterialShowcaseSequence(activity)

        // Alpha 220 of 255 keeps the primaryDark mask about 86% opaque, so the screen behind stays
        // faintly visible.
        val bgColor = ColorUtils.setAlphaComponent(activity.getThemeColor(R.attr.primaryDark), 220)
        val textColor = activity.getThemeColor(R.attr.textLight)

        // Items whose view is null are dropped, so an all-null list adds no steps.
        items.filter { it.view != null }.forEach { item ->
            val builder = MaterialShowcaseView.Builder(activity)
            builder.setDismissText("Next")
            builder.setSkipText("Skip Tutorial")

            builder.setTitleText(item.title)
            builder.setContentText(item.text)
            builder.setTarget(item.view)
            builder.setMaskColour(bgColor)
            builder.setContentTextColor(textColor)
            builder.setDismissTextColor(textColor)
            builder.setTitleTextColor(textColor)

            // Large targets get a rectangular highlight instead of the library's default shape.
            if (item.isLarge) {
                builder.withRectangleShape()
            }

            sequence.addSequenceItem(builder.build())
        }

        sequence.start()
    }

    data class Item(
        val view: View?,
        val title: String,
        val text: String,
        val isLarge: Boolean = false
    )

    private const val HOLIDAY_KEY = "holiday_tutorial_shown"
    private const val MORE_KEY = "more_tutorial_shown"
}
