// Stand-in for MaterialProgressBar: the served build needs the old support library, which is not
// served here, so this is the platform's ProgressBar under the library's name.
package me.zhanghai.android.materialprogressbar

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class MaterialProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)
