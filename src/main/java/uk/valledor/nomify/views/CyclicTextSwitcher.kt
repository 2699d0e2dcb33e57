/*
 * Shows a list of strings one at a time, fading between them and moving on after a fixed interval
 * until stopped or detached. Each step sets the current text and posts the next step on a shared
 * handler, so stop clears that handler's queue before any restart. Assigning texts or interval
 * stops the running cycle and restarts it from the first string.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import kotlin.properties.Delegates
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor

class CyclicTextSwitcher : TextSwitcher {

    /**
     * Holds the single pending step of the cycle; stop removes everything queued on it.
     */
    private val delayHandler = Handler()

    /**
     * Read only in init, where it sets both fade durations.
     */
    var animationDuration = 500L

    var texts: List<String> by Delegates.observable(emptyList()) { _, _, newValue ->
        stop()
        showText(newValue, interval, 0)
    }

    var interval: Long by Delegates.observable(3000L) { _, _, newValue ->
        stop()
        showText(texts, newValue, 0)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        setFactory { makeTextView() }

        inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in).apply {
            duration = animationDuration
        }
        outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out).apply {
            duration = animationDuration
        }
    }

    fun stop() {
        delayHandler.removeCallbacksAndMessages(null)
    }

    fun start(index: Int = 0) {
        stop()
        showText(texts, interval, index)
    }

    /**
     * The posted lambda captures texts and interval, so a running cycle keeps the values it
     * started with until it is restarted; with three texts, index 3 wraps back to 0.
     */
    private fun showText(texts: List<String>, interval: Long, index: Int) {
        if (texts.isEmpty()) return

        // Wraps back to the first text after the last one
        var currentIndex = index
        if (index >= texts.size) currentIndex = 0

        setText(texts[currentIndex])
        delayHandler.postDelayed({ showText(texts, interval, currentIndex + 1) }, interval)
    }

    /**
     * Stops the cycle so no posted step keeps updating a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    private fun makeTextView(): TextView {
        val view = TextView(context).apply {
            setTextColor(context.getThemeColor(R.attr.textLight))
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        // If the font is missing, the error is logged and the default typeface stays.
        try {
            view.typeface = ResourcesCompat.getFont(context, R.font.nunito_sans_bold)
        } catch (ex: Resources.NotFoundException) {
            Log.e("@CyclicTextSwitcher", "Cannot find font", ex)
        }
        return view
    }
}
