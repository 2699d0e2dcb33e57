/*
 * Describes a custom bar's look and click handling: hidden flag, title, optional drawable
 * resources or texts for each side, tinting, bottom line and listeners. The display fields can be
 * changed after construction; the hidden flag and listeners cannot.
 */
package uk.valledor.nomify.models.internal

import android.view.View
import androidx.annotation.DrawableRes

data class CustomBarConfig(
    val isBarHidden: Boolean = false,
    var title: String = "",
    @DrawableRes var leftIcon: Int? = null,
    @DrawableRes var rightIcon: Int? = null,
    @DrawableRes var backIcon: Int? = null,
    var leftText: String? = null,
    var rightText: String? = null,
    var tintLeftIcon: Boolean = true,
    var tintRightIcon: Boolean = true,
    var hasBottomLine: Boolean = true,
    val backListener: View.OnClickListener? = null,
    val leftListener: View.OnClickListener? = null,
    val rightListener: View.OnClickListener? = null
)
