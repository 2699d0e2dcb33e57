/*
 * Sets up the activity's support action bar from a CustomBarConfig. It either hides the bar or
 * inflates custom_action_bar as a full-size custom view, then fills in the title, the left and
 * right buttons and the back button. It returns a CustomBar holding the views a caller may want to
 * update later. On each side an icon button takes priority over a text button. A missing listener
 * becomes a no-op listener. It throws if the activity has no support action bar.
 */
package uk.valledor.nomify.extensions

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import uk.valledor.nomify.R
import uk.valledor.nomify.models.internal.CustomBar
import uk.valledor.nomify.models.internal.CustomBarConfig

fun AppCompatActivity.setupBar(config: CustomBarConfig): CustomBar {
    // Everything below runs only when supportActionBar exists; otherwise the run branch at the end
    // throws.
    supportActionBar?.let { actionBar ->
        if (config.isBarHidden) {
            actionBar.hide()
            // A hidden bar returns a CustomBar built with no arguments, so none of the views below
            // are set up or handed back.
            return CustomBar()
        }
        // setDisplayOptions replaces every display flag with just DISPLAY_SHOW_CUSTOM, so the
        // default title and home views are not shown and only the inflated layout remains.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar.setDisplayShowCustomEnabled(true)

        // It is inflated with a null parent, so the MATCH_PARENT layout params passed on the next
        // line decide its size.
        val cView = layoutInflater.inflate(R.layout.custom_action_bar, null)
        actionBar.setCustomView(cView, ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT))
        actionBar.show()

        (cView.parent as Toolbar).let {
            // The cast above throws if the custom view's parent is not a Toolbar. Clearing the
            // insets and padding lets the layout reach both edges of the bar.
            it.setContentInsetsAbsolute(0, 0)
            it.setPadding(0, 0, 0, 0)
        }

        cView.findViewById<TextView>(R.id.textView).text = config.title

        // This visibility must be set before the text button's line, because that line reads it to
        // decide whether the text button shows.
        cView.findViewById<ImageButton>(R.id.buttonLeftImage).visibility = if (config.leftIcon != null) View.VISIBLE else View.GONE

        // The text button is only shown when there is no icon button on the same side
        cView.findViewById<TextView>(R.id.buttonLeft).visibility = if (cView.findViewById<ImageButton>(R.id.buttonLeftImage).visibility != View.VISIBLE && config.leftText != null) View.VISIBLE else View.GONE

        cView.findViewById<ImageButton>(R.id.buttonRightImage).visibility = if (config.rightIcon != null) View.VISIBLE else View.GONE
        cView.findViewById<TextView>(R.id.buttonRight).visibility = if (cView.findViewById<ImageButton>(R.id.buttonRightImage).visibility != View.VISIBLE && config.rightText != null) View.VISIBLE else View.GONE

        // The let block ends in a Unit call, so it is never null; the run branch therefore runs
        // only when leftIcon is null. The same holds for the right and back branches.
        config.leftIcon?.let {
            cView.findViewById<ImageButton>(R.id.buttonLeftImage).setImageResource(it)
            cView.findViewById<ImageButton>(R.id.buttonLeftImage).setOnClickListener(config.leftListener ?: View.OnClickListener {})
            if (config.tintLeftIcon) {
                cView.findViewById<ImageButton>(R.id.buttonLeftImage).setColorFilter(getThemeColor(R.attr.barButtonGrey), PorterDuff.Mode.SRC_ATOP)
            } else {
                cView.findViewById<ImageButton>(R.id.buttonLeftImage).clearColorFilter()
            }
        } ?: run {
            config.leftText?.let {
                cView.findViewById<TextView>(R.id.buttonLeft).apply {
                    text = it
                    setOnClickListener(config.leftListener ?: View.OnClickListener {})
                }
            }
        }

        config.rightIcon?.let {
            cView.findViewById<ImageButton>(R.id.buttonRightImage).setImageResource(it)
            cView.findViewById<ImageButton>(R.id.buttonRightImage).setOnClickListener(config.rightListener ?: View.OnClickListener {})
            if (config.tintRightIcon) {
                cView.findViewById<ImageButton>(R.id.buttonRightImage).setColorFilter(getThemeColor(R.attr.barButtonGrey), PorterDuff.Mode.SRC_ATOP)
            } else {
                cView.findViewById<ImageButton>(R.id.buttonRightImage).clearColorFilter()
            }
        } ?: run {
            config.rightText?.let {
                cView.findViewById<TextView>(R.id.buttonRight).apply {
                    text = it
                    setOnClickListener(config.rightListener ?: View.OnClickListener {})
                }
            }
        }

        // The back icon is tinted with the theme's primary colour. The title shrinks to 18 sp when
        // the back button is shown and uses 22 sp when it is not.
        config.backIcon?.let {
            cView.findViewById<ImageButton>(R.id.buttonBack).apply {
                setImageResource(it)
                setOnClickListener(config.backListener ?: View.OnClickListener {})
                visibility = View.VISIBLE
                setColorFilter(getThemeColor(R.attr.primary), PorterDuff.Mode.SRC_ATOP)
            }
            findViewById<TextView>(R.id.textView).textSize = 18f
        } ?: run {
            cView.findViewById<ImageButton>(R.id.buttonBack).visibility = View.GONE
            findViewById<TextView>(R.id.textView).textSize = 22f
        }

        // INVISIBLE keeps the line's space in the layout, so the bar's height does not change when
        // the line is hidden.
        findViewById<View>(R.id.viewBottomLine).visibility = if (config.hasBottomLine) View.VISIBLE else View.INVISIBLE

        // Each button reference is non-null only when its config value is set. If both an icon and
        // a text are given for one side, the text view is still returned even though it stays
        // GONE.
        return CustomBar(
                if (config.leftText != null) cView.findViewById(R.id.buttonLeft) as TextView else null,
                if (config.rightText != null) cView.findViewById(R.id.buttonRight) as TextView else null,
                if (config.leftIcon != null) cView.findViewById(R.id.buttonLeftImage) as ImageButton else null,
                if (config.rightIcon != null) cView.findViewById(R.id.buttonRightImage) as ImageButton else null,
                cView.findViewById(R.id.textView) as TextView
        )
    } ?: run {
        throw Exception("supportActionBar is null: Cannot configure custom bar")
    }
}
