/*
 * Builds a compound button from the large_image_button layout, with a label, an image and a count
 * badge. Each constructor inflates the layout into this view and then looks up the child views.
 * The two constructors that take an AttributeSet then read the text and drawable attributes.
 * Observable properties pass every later change on to the child views.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.properties.Delegates
import uk.valledor.nomify.R

class LargeImageButton : ConstraintLayout {
    var textView: TextView? = null
    var imageView: ImageView? = null
    var textViewBadge: TextView? = null

    constructor(context: Context) : super(context) {
        (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.large_image_button,
            this
        )
        findViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    ) {
        (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.large_image_button,
            this
        )
        findViews()
        // This runs after findViews so the observable setters find child views to update.
        configureAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.large_image_button, this)
        findViews()
        configureAttributes(attrs)
    }

    private fun configureAttributes(attrs: AttributeSet) {
        // Index order in the TypedArray follows this array: 0 is text, 1 is drawable.
        val array = getContext().obtainStyledAttributes(
            attrs,
            intArrayOf(android.R.attr.text, android.R.attr.drawable)
        )
        text = array.getText(0)?.toString() ?: "Placeholder"
        // A result of -1 means no drawable attribute was given. The drawable is then not assigned,
        // and the image stays as findViews left it.
        val drawableResId = array.getResourceId(1, -1)
        if (drawableResId != -1) {
            drawable = AppCompatResources.getDrawable(context, drawableResId)
        }
        // Recycling hands the TypedArray back for reuse, so it must come after the last read.
        array.recycle()
    }

    private var text: String by Delegates.observable("Placeholder") { property, oldValue, newValue ->
        textView?.text = newValue
    }

    private var drawable: Drawable? by
    Delegates.observable(null) {
            property, oldValue, newValue ->
        imageView?.setImageDrawable(newValue)
    }

    private fun findViews() {
        textView = findViewById(R.id.textView)
        imageView = findViewById(R.id.imageView)
        textViewBadge = findViewById(R.id.textViewBadge)

        // Observable callbacks fire only on assignment, so the current values are pushed here once
        // the views exist.
        textView?.text = text
        imageView?.setImageDrawable(drawable)
    }

    /**
     * The badge text is capped: 5 shows "5", 150 shows "99+", and 0 or less hides the badge. The
     * starting 0 does not run the callback, so the layout decides the badge's look until the first
     * assignment.
     */
    var badgeCount: Int by Delegates.observable(0) { property, oldValue, newValue ->
        textViewBadge?.visibility = if (newValue > 0) View.VISIBLE else View.GONE
        textViewBadge?.text = if (newValue > 99) "99+" else "$newValue"
    }
}
