package uk.valledor.nomify.utilities

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Handles displaying alerts to the user
 */
object Snack {
    /**
     * Shows a short alert
     */
    fun show(view: View?, text: CharSequence, duration: Int = Snackbar.LENGTH_SHORT) {
        // A null view shows nothing rather than throwing.
        view ?: return
        Snackbar.make(view, text, duration).show()
    }
}
