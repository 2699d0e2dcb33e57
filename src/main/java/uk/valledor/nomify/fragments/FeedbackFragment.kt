package uk.valledor.nomify.fragments

import android.widget.Button

/**
 * A disabled button is also faded to 35% opacity, so its state can be seen.
 */
private var Button.isEnabledCustom: Boolean
    get() = isEnabled
    set(value) {
        isEnabled = value
        alpha = if (value) 1.0F else 0.35F
    }
