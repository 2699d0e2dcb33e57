/*
 * Holds nullable references to a bar's left and right text buttons, image buttons and title view.
 */
package uk.valledor.nomify.models.internal

import android.widget.ImageButton
import android.widget.TextView

class CustomBar(
    val buttonLeft: TextView? = null,
    val buttonRight: TextView? = null,
    val buttonLeftImage: ImageButton? = null,
    val buttonRightImage: ImageButton? = null,
    val textViewTitle: TextView? = null
)
