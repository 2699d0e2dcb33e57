/*
 * Inflates simple_user_view into this layout, with match-parent width, wrap-content height and an
 * 8 dp bottom margin, and shows a user's name. findViews runs from init and again from
 * onFinishInflate, so the lateinit views get assigned whether the view is built in code or from
 * XML. display stores the user and fills the text views.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import uk.valledor.nomify.R
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.utilities.Units

class SimpleUserView : ConstraintLayout {

    var user: User? = null

    lateinit var textViewTitle: TextView
    lateinit var textViewSubtitle: TextView
    lateinit var imageViewAvatar: ImageView

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.simple_user_view, this)
        val params = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT)
        // Converted from dp so the gap between stacked rows scales with screen density.
        params.bottomMargin = Units.convertDpToPixel(8, context)
        layoutParams = params

        findViews()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViews()
    }

    private fun findViews() {
        textViewTitle = findViewById(R.id.textViewTitle)
        textViewSubtitle = findViewById(R.id.textViewSubtitle)
        imageViewAvatar = findViewById(R.id.imageViewAvatar)
    }

    fun display(user: User) {
        this.user = user
        textViewTitle.text = user.name
        // The subtitle is hidden, yet its text is still set, so making it visible later shows the
        // email.
        textViewSubtitle.visibility = View.GONE
        textViewSubtitle.text = user.email
    }
}
