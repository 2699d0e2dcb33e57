// Stand-in for the loading button library (not served here): a button that is disabled and says
// so while its work runs, and comes back as it was.
package com.apachat.loadingbutton.core.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private var idleText: CharSequence? = null

    val isAnimating: Boolean get() = idleText != null

    fun startAnimation() {
        if (isAnimating) return
        idleText = text
        text = "…"
        isEnabled = false
    }

    fun revertAnimation() {
        text = idleText ?: return
        idleText = null
        isEnabled = true
    }
}
