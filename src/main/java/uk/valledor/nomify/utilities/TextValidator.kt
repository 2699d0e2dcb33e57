package uk.valledor.nomify.utilities

import android.widget.EditText

class TextValidator(var minimumLength: Int) {
    /**
     * Convenience function to check the input
     */
    fun check(input: EditText?): Boolean {
        val text = input?.text.toString()
        return check(text)
    }

    /**
     * Checks whether the input matches the requirements or not
     */
    fun check(input: String?): Boolean {
        if (input == null) return false
        // Whitespace doesn't count toward the minimum: "a b" has length 2, and all-space input
        // fails any positive minimum.
        val strippedInput = input.replace("\\s".toRegex(), "")
        return strippedInput.count() >= minimumLength
    }
}
