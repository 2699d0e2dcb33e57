package com.sybemex.cosmocalendar.utils

import android.content.res.Resources

/**
 * Uses system density and truncates; 10dp at density 2.75 gives 27, not 28.
 */
object Pixels {
    /**
     * Convert dp to equivalent pixels.
     */
    fun dp(dp: Int): Int =
        (dp * Resources.getSystem().displayMetrics.density).toInt()
}
