/*
 * Inflates a collapsed search bar into this layout and switches between that layout and the
 * constraints of an expanded layout each time the background is tapped. Every constructor calls
 * init, which inflates the views, sets match-parent width and wrap-content height, and looks up
 * the child views. It then wires the toggle. findViews must run before setupExpandAnimation,
 * because that step clones constraints from layout and attaches the listener to backgroundView.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import uk.valledor.nomify.R
import uk.valledor.nomify.models.feed.Document

class SearchView : ConstraintLayout {

    var document: Document? = null

    lateinit var layout: ConstraintLayout
    lateinit var backgroundView: View
    lateinit var editText: EditText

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
        inflater.inflate(R.layout.search_view_collapsed, this)
        layoutParams = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT)

        findViews()

        setupExpandAnimation()

    }

    private fun findViews() {
        layout = findViewById(R.id.layout)
        backgroundView = findViewById(R.id.backgroundView)
        editText = findViewById(R.id.editText)
    }

    private fun setupExpandAnimation() {

        val constraintSetCollapsed = ConstraintSet()
        // Snapshot of the constraints as inflated, so collapsing restores the original
        // arrangement.
        constraintSetCollapsed.clone(layout)

        val constraintSetExpanded = ConstraintSet()
        constraintSetExpanded.clone(context, R.layout.search_view_expanded)

        // Captured by the click listener as its only toggle state, starting collapsed.
        var expanded = false

        val transition = AutoTransition().apply { duration = 200 }

        backgroundView.setOnClickListener {
            // Must be called before applyTo so the constraint change animates over 200 ms instead
            // of jumping.
            TransitionManager.beginDelayedTransition(this, transition)
            if(!expanded) {
                constraintSetExpanded.applyTo(layout)
            } else {
                constraintSetCollapsed.applyTo(layout)
            }
            expanded = !expanded
            if(!expanded) {
                // Collapsing clears any typed query.
                editText.setText(null)
            }
        }

    }
}
