/*
 * Entry screen that offers three choices: join, create a team or log in. Each choice asks the
 * hosting LoginActivity to present the matching screen. The logo depends on App.flavor, and the
 * body text alignment depends on the screen width.
 */
package uk.valledor.nomify.fragments.login

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.LoginActivity
import uk.valledor.nomify.utilities.Units

class SplashFragment : Fragment() {

    companion object {
        fun newInstance() = SplashFragment()
    }

    /**
     * Resolved on each access with a safe cast, so every button does nothing when the fragment is
     * not hosted by a LoginActivity.
     */
    val loginActivity get() = (this.activity as? LoginActivity)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Flavor.NOMIFY shows R.drawable.logo, and any other flavor shows
        // R.drawable.logo_staffleave.
        requireView().findViewById<ImageView>(R.id.imageViewLogo).setImageResource(
            if (App.flavor == Flavor.NOMIFY) R.drawable.logo else R.drawable.logo_staffleave
        )

        requireView().findViewById<TextView>(R.id.buttonJoin).setOnClickListener(signupListener)
        requireView().findViewById<TextView>(R.id.buttonCreateTeam).setOnClickListener(companySignUpListener)
        requireView().findViewById<TextView>(R.id.buttonLogin).setOnClickListener(loginListener)

        // Narrow screens get start-aligned body text, wider ones centred
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        // The width comes from the system display metrics rather than this view. A width that
        // converts to 411 falls under 600 and gets start alignment, while exactly 600 is centred.
        val deviceWidth = Units.convertPixelsToDp(screenWidth, view.context)

        requireView().findViewById<TextView>(R.id.textViewBody).setTextAlignment(
            if (deviceWidth < 600.0f)
                View.TEXT_ALIGNMENT_TEXT_START
            else
                View.TEXT_ALIGNMENT_CENTER
        )
    }

    private val signupListener = View.OnClickListener { loginActivity?.presentSignupFragment() }
    private val loginListener = View.OnClickListener { loginActivity?.presentLoginFragment() }
    /**
     * The create-team button leads to the same presentCompanyFragment call that SignUpFragment
     * uses as its default company listener.
     */
    private val companySignUpListener = View.OnClickListener { loginActivity?.presentCompanyFragment() }
}
