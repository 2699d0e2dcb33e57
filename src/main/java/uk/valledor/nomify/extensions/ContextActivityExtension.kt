/*
 * Walks a context's chain of ContextWrapper base contexts until it finds an Activity. It returns
 * null if it reaches a context that is not a wrapper.
 */
package uk.valledor.nomify.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.maybeGetActivity(): Activity? {
    var workingContext = this
    while (workingContext is ContextWrapper) {
        if (workingContext is Activity) {
            return workingContext
        }
        workingContext = workingContext.baseContext
    }
    return null
}
