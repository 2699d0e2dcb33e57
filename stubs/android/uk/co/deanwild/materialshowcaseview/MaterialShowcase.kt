// Stand-in for the showcase (tutorial overlay) library, not served here: each step is shown in
// turn as a plain dialog naming its target, with the dismiss ("Next") and skip buttons.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.app.AlertDialog
import android.view.View

class MaterialShowcaseView private constructor(
    val title: CharSequence?,
    val content: CharSequence?,
    val target: View?,
    val dismissText: CharSequence?,
    val skipText: CharSequence?,
) {
    class Builder(private val activity: Activity) {
        private var title: CharSequence? = null
        private var content: CharSequence? = null
        private var target: View? = null
        private var dismissText: CharSequence? = null
        private var skipText: CharSequence? = null

        fun setTitleText(text: CharSequence?) = apply { title = text }
        fun setContentText(text: CharSequence?) = apply { content = text }
        fun setTarget(view: View?) = apply { target = view }
        fun setDismissText(text: CharSequence?) = apply { dismissText = text }
        fun setSkipText(text: CharSequence?) = apply { skipText = text }
        /**
         * These styling calls change nothing here, while the library uses them to set the mask,
         * text colours and highlight shape.
         */
        fun setMaskColour(colour: Int) = this
        fun setContentTextColor(colour: Int) = this
        fun setDismissTextColor(colour: Int) = this
        fun setTitleTextColor(colour: Int) = this
        fun withRectangleShape() = this

        fun build() = MaterialShowcaseView(title, content, target, dismissText, skipText)
    }
}

class MaterialShowcaseSequence(private val activity: Activity) {
    private val items = mutableListOf<MaterialShowcaseView>()

    fun addSequenceItem(view: MaterialShowcaseView): MaterialShowcaseSequence = apply { items.add(view) }

    fun start() = show(0)

    private fun show(index: Int) {
        val item = items.getOrNull(index) ?: return
        // The target is not highlighted here, while the library draws its overlay around that
        // view.
        AlertDialog.Builder(activity)
            .setTitle(item.title)
            .setMessage(item.content)
            .setPositiveButton(item.dismissText ?: "OK") { _, _ -> show(index + 1) }
            .setNegativeButton(item.skipText ?: "Skip", null)
            .show()
    }
}
