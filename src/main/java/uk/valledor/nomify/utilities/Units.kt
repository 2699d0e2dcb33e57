package uk.valledor.nomify.utilities

import android.content.Context

object Units {
    // This method converts dp unit to equivalent device specific value in pixels.
    // @param dp – A value in dp (Device independent pixels). Which we need to convert into pixels
    // @param context – Context to get resources and device specific display metrics
    // @return An int value to represent px equivalent to dp depending on device density

    fun convertDpToPixel(dp: Int, context: Context): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // The scale is densityDpi/160; at 480 dpi, 10 dp gives 10 × 3.0 = 30 px. Math.rint rounds
        // halves to even, so 2.5 becomes 2.
        return Math.rint((dp.toFloat() * (metrics.densityDpi / 160f)).toDouble()).toFloat().toInt()
    }

    // This method converts device specific pixels to density independent pixels.
    // @param px – A value in px (pixels) unit. Which we need to convert into dp
    // @param context – Context to get resources and device specific display metrics
    // @return An int value to represent dp equivalent to px value
    fun convertPixelsToDp(px: Int, context: Context): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // At 480 dpi, 45 px gives 15 dp, but 44 px gives 14.67, which rounds to 15, so converting
        // back does not always restore the pixel value.
        return Math.rint((px.toFloat() / (metrics.densityDpi / 160f)).toDouble()).toFloat().toInt()
    }
}
