/*
 * Shows one recipient row, for either a user or a department, inflated from a layout into this
 * constraint layout. Each constructor calls init, which inflates the layout, sets a bottom margin
 * and looks up the child views. The display overloads then fill those views and record which kind
 * of recipient was shown in the sealed Recipient type. Click listeners go to a child area rather
 * than the whole row, and display must only be called after the child views are found.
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
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.Units

class RecipientView : ConstraintLayout {
    var recipient: Recipient? = null
    var document: Document? = null

    lateinit var textViewTitle: TextView
    lateinit var textViewSubtitle: TextView
    lateinit var imageViewAvatar: ImageView
    lateinit var imageViewAction: ImageView

    /**
     * Sealed, so code that reads recipient can use an exhaustive when to tell a user apart from a
     * department.
     */
    sealed class Recipient {
        data class User(val user: uk.valledor.nomify.models.core.User): Recipient()
        data class Department(val department: uk.valledor.nomify.models.core.Department): Recipient()
    }

    //region Constructors

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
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
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.recipient_view, this)

        // Setup margin
        val layoutParams =
            MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.bottomMargin = Units.convertDpToPixel(8, context)
        this.layoutParams = layoutParams

        // Runs after inflate, so the ids exist; the lateinit view fields would throw on first use
        // in display if this were skipped.
        findViews()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Looks the child views up again once inflation from XML has finished.
        findViews()
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // Attaches the listener only to the viewRightClick child, so taps elsewhere on the row do
        // not reach it through this method.
        findViewById<View>(R.id.viewRightClick).setOnClickListener(l)
    }

    private fun findViews() {
        textViewTitle = findViewById(R.id.textViewTitle)
        textViewSubtitle = findViewById(R.id.textViewSubtitle)
        imageViewAvatar = findViewById(R.id.imageViewAvatar)
        imageViewAction = findViewById(R.id.imageViewAction)
    }

    fun display(department: Department) {
        recipient = Recipient.Department(department)
        imageViewAvatar.setImageResource(R.drawable.company_placeholder)
        textViewTitle.text = department.name ?: "Unnamed Department"
        // The subtitle is hidden for departments, and display(user) makes it visible again, so the
        // same view can switch between the two kinds.
        textViewSubtitle.visibility = View.GONE
    }

    fun display(user: User) {
        recipient = Recipient.User(user)
        PicassoHelper.load(user.avatar, imageViewAvatar)
        textViewTitle.text = user.name
        textViewSubtitle.visibility = View.VISIBLE
        // The fallback text covers both a user without a department and a department without a
        // name.
        textViewSubtitle.text = user.department?.name ?: "Unnamed Department"
    }
}
