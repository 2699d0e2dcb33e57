/*
 * Returns new RectF values centred on the original. squared trims the longer side to match the
 * shorter one; resized scales both sides by the multiplier, so a multiplier above 1 gives negative
 * insets and a larger rect. midX and midY give the centre.
 */
package uk.valledor.nomify.extensions

import android.graphics.RectF
import kotlin.math.min

fun RectF.squared(): RectF {
    val squareSize = min(width(), height())
    // For example, a rect from (0,0) to (100,60) has a square size of 60 and a horizontal inset of
    // 20, giving (20,0,80,60).
    val hInsetHalf = (width() - squareSize) / 2f
    val vInsetHalf = (height() - squareSize) / 2f
    return RectF(left + hInsetHalf, top + vInsetHalf, right - hInsetHalf, bottom - vInsetHalf)
}

fun RectF.resized(multiplier: Float): RectF {
    val newWidth = width() * multiplier
    val newHeight = height() * multiplier
    val hInsetHalf = (width() - newWidth) / 2f
    val vInsetHalf = (height() - newHeight) / 2f
    return RectF(left + hInsetHalf, top + vInsetHalf, right - hInsetHalf, bottom - vInsetHalf)
}

val RectF.midX: Float get() {
    return left + (width() / 2)
}

val RectF.midY: Float get() {
    return top + (height() / 2)
}
