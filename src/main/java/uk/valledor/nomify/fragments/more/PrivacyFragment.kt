/*
 * Shows four privacy switches filled from Config.standard and sends the user's changes to the
 * server when Save is pressed. The stars switch shows the inverse of the stored onlyme flag. save
 * sends only the values that differ from Config.standard, passing null for the rest. It writes the
 * new values into Config.standard only after the server reports success, so the config keeps what
 * the server last accepted.
 */
package uk.valledor.nomify.fragments.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.utilities.Snack

class PrivacyFragment : BaseFragment() {
    companion object {
        fun newInstance(): PrivacyFragment {
            return PrivacyFragment()
        }
    }

    override val barConfig = CustomBarConfig(
        title = "My Privacy",
        rightText = "Save",
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = View.OnClickListener {
            baseActivity?.unwindFragment()
        },
        rightListener = View.OnClickListener {
            save()
        }
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_privacy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Switch>(R.id.switchMobile).isChecked = Config.standard.notifications.permissions.mobile
        requireView().findViewById<Switch>(R.id.switchEmail).isChecked = Config.standard.notifications.permissions.email
        requireView().findViewById<Switch>(R.id.switchBirthday).isChecked = Config.standard.profile.permissions.announcebirthday
        // The switch means stars are visible to others, so onlyme true shows it switched off.
        requireView().findViewById<Switch>(R.id.switchStars).isChecked = !Config.standard.stars.permissions.onlyme
    }

    private fun save() {
        // Stays visible until the network callback hides it.
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        val standard = Config.standard
        val mobile = requireView().findViewById<Switch>(R.id.switchMobile).isChecked
        val email = requireView().findViewById<Switch>(R.id.switchEmail).isChecked
        val birthday = requireView().findViewById<Switch>(R.id.switchBirthday).isChecked
        // Negated back into onlyme terms so it compares directly with the stored flag.
        val stars = !requireView().findViewById<Switch>(R.id.switchStars).isChecked

        // Unchanged settings are sent as null. For example, toggling only email sends (null,
        // email, null, null).
        Network.config.putPrivacySettings(
            if (mobile != standard.notifications.permissions.mobile) mobile else null,
            if (email != standard.notifications.permissions.email) email else null,
            if (birthday != standard.profile.permissions.announcebirthday) birthday else null,
            if (stars != standard.stars.permissions.onlyme) stars else null) { result: NetworkResult<Boolean> ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (result.isSuccess) {
                Snack.show(view, "Privacy Settings Updated")
                // Config only changes on success. After a failed save the old values stay, and the
                // next save compares against them again.
                Config.standard.notifications.permissions.mobile = mobile
                Config.standard.notifications.permissions.email = email
                Config.standard.profile.permissions.announcebirthday = birthday
                Config.standard.stars.permissions.onlyme = stars
            } else {
                // Shows the server's error text when present, otherwise a generic message built by
                // errorMessage.
                Snack.show(view, result.error ?: errorMessage("update", "privacy settings"))
            }
        }
    }
}
