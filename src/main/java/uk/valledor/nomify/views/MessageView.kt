/*
 * Shows a message in the message_view layout: a text view framed by a border view and a notch
 * image. Every constructor calls init, which inflates the layout into this view, asks for full
 * width and wrapped height, then looks up the children. text reads and writes straight through to
 * the text view, and setBorderColor tints the border and notch together.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import uk.valledor.nomify.R

class MessageView : ConstraintLayout {
    lateinit var borderView: View
    lateinit var textView: TextView
    lateinit var imageViewNotch: ImageView

    /**
     * There is no backing field; this reads and writes textView directly, so it only works after
     * init has run findViews.
     */
    var text: CharSequence
        set(value) {
            textView.text = value
        }
        get() = textView.text

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context)
    }

    fun init(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.message_view,
            this
        )


        // These params are set after inflation, so the view fills its parent's width and is only
        // as tall as its message.
        layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        findViews()
    }

    private fun findViews() {
        borderView = findViewById(R.id.viewMessageBorder)
        imageViewNotch = findViewById(R.id.imageViewNotch)
        textView = findViewById(R.id.textViewMessage)
    }

    fun setBorderColor(color: Int) {
        // Both parts get the same tint, so the notch matches the border.
        borderView.background.setTint(color)
        imageViewNotch.drawable.setTint(color)
    }
}
