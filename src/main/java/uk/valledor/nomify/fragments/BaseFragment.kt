/*
 * Base for fragments that build the host activity's toolbar from their own barConfig. On each
 * start it clears the toolbar with id toolbar, makes it the support action bar and keeps the
 * CustomBar that setupBar returns. That bar is dropped when the view is destroyed. Subclasses
 * supply barConfig and may call refreshBar to build it again.
 */
package uk.valledor.nomify.fragments

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.extensions.setupBar
import uk.valledor.nomify.models.internal.CustomBar
import uk.valledor.nomify.models.internal.CustomBarConfig

abstract class BaseFragment : Fragment() {
    protected abstract val barConfig: CustomBarConfig

    var customBar: CustomBar? = null

    override fun onStart() {
        super.onStart()

        val activity = activity
        if (activity is AppCompatActivity) {
            val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
            toolbar.removeAllViews()

            activity.setSupportActionBar(toolbar)
            customBar = activity.setupBar(barConfig)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        customBar = null
    }

    /**
     * Rebuilds from barConfig without clearing the toolbar or resetting the support action bar.
     */
    fun refreshBar() {
        val activity = activity
        if (activity is AppCompatActivity) {
            customBar = activity.setupBar(barConfig)
        }
    }

    val baseActivity: BaseFragmentActivity? get() {
        return if (activity is BaseFragmentActivity) (activity as BaseFragmentActivity) else null
    }
}
