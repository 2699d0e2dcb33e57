/*
 * Resolves a theme attribute to a colour int, following references. If the attribute does not
 * resolve, data keeps its default of 0. The JvmName overload takes the context as an argument.
 */
package uk.valledor.nomify.extensions

import android.content.Context
import android.util.TypedValue

fun Context.getThemeColor(attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.data
}

@JvmName("getThemeColorOf") fun getThemeColor(context: Context, attr: Int): Int = context.getThemeColor(attr)
