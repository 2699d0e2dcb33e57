package uk.valledor.nomify.utilities

import android.text.Editable
import android.text.TextWatcher

/**
 * Every method does nothing, so a subclass overrides only the ones it needs.
 */
open class TextWatcherImpl : TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun afterTextChanged(p0: Editable) {}
}
