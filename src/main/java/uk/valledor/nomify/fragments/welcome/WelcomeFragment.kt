/*
 * Shows the first welcome page: the Next button asks the hosting WelcomeActivity to move on, and
 * App.flavor decides which logo and body image appear. The screen name is sent to analytics on
 * every resume.
 */
package uk.valledor.nomify.fragments.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.WelcomeActivity
import uk.valledor.nomify.utilities.NomAnalytics

class WelcomeFragment : Fragment() {
    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "WelcomeFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes a WelcomeActivity host; any other host throws ClassCastException on
        // tap.
        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener {
            (activity as WelcomeActivity).nextScreen()
        }

        // INVISIBLE rather than GONE keeps the hidden logo's space, so the layout is the same for
        // each flavor.
        requireView().findViewById<ImageView>(R.id.imageViewLogo).visibility =
            if (App.flavor == Flavor.NOMIFY) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

        // A flavor other than NOMIFY or STAFFLEAVE shows neither logo.
        requireView().findViewById<ImageView>(R.id.imageViewLogoStaffLeave).visibility =
            if (App.flavor == Flavor.STAFFLEAVE) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

        // Every flavor except STAFFLEAVE, including NOMIFY, gets the stars image.
        requireView().findViewById<ImageView>(R.id.imageViewBody)
            .setImageResource(if (App.flavor == Flavor.STAFFLEAVE) R.drawable.ic_users_three else R.drawable.ic_stars)
    }

    companion object {
        fun newInstance() = WelcomeFragment()
    }
}
