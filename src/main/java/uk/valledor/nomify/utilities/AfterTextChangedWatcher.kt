/*
 * Forwards the edited text from each afterTextChanged call to the supplied lambda.
 */
package uk.valledor.nomify.utilities

import android.text.Editable

class AfterTextChangedWatcher(private val lambda: (Editable) -> Unit) : TextWatcherImpl() {
    override fun afterTextChanged(p0: Editable) {
        lambda(p0)
    }
}
