/*
 * Shows an admin screen for giving one reward code from an inventory to a chosen user. The factory
 * packs the user and the reward into CBOR byte arrays in the fragment arguments. onCreate decodes
 * them, and onViewCreated fills in the user and vendor views. Tapping the bar's Send action posts
 * the first code in the inventory for the user's id and shows a progress bar while it waits. On
 * success it logs analytics and reports the code through onRewardAssigned.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView

import kotlinx.serialization.cbor.Cbor

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.rewards.RewardInventory
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.CurrencyFormatter
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class AdminRewardAssignFragment : BaseFragment() {

    /**
     * Both fields are set only in onCreate from the arguments, so the fragment must be built with
     * newInstance; otherwise onViewCreated reads an uninitialized lateinit and throws.
     */
    lateinit var user: User
    lateinit var reward: RewardInventory

    /**
     * Called only after the server reports success, with the exact code that was sent and the
     * inventory it came from.
     */
    var onRewardAssigned: ((code: String, reward: RewardInventory) -> Unit)? = null

    override val barConfig = CustomBarConfig(
        title = "Assign Reward",
        leftIcon = R.drawable.ic_arrow_left,
        rightText = "Send",
        leftListener = View.OnClickListener { baseActivity?.unwindFragment() },
        rightListener = View.OnClickListener {
            // Always picks the first code in the list. An empty list stops here with a message and
            // sends no request.
            val code = reward.rewards.firstOrNull()
            if (code == null) {
                Snack.show(view, "No unassigned codes available")
                return@OnClickListener
            }
            requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            Network.rewards.postAssign(code, user.id) { result ->
                view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                if (result.isSuccess) {
                    NomAnalytics.logRewardAssign(context, reward)
                    onRewardAssigned?.invoke(code, reward)
                    Snack.show(view, "Reward assigned!")
                } else {
                    // Falls back to a generic assign-reward message when the failed result carries
                    // no error text.
                    Snack.show(view, result.error ?: errorMessage("assign", "reward"))
                }
            }
        })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_reward_assign, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retrieve data from arguments
        arguments?.getByteArray(ARG_USER)?.let { cborEncoded ->
            user = Cbor.decodeFromByteArray(User.serializer(), cborEncoded)
        }
        // Each argument is decoded only if it is present, so a missing key leaves its lateinit
        // field unset.
        arguments?.getByteArray(ARG_REWARD)?.let { cborEncoded ->
            reward = Cbor.decodeFromByteArray(RewardInventory.serializer(), cborEncoded)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        display(user)
        display(reward)
    }

    fun display(user: User) {
        PicassoHelper.load(user.avatar, requireView().findViewById<RoundedImageView>(R.id.imageView))
        requireView().findViewById<TextView>(R.id.textViewName).text = user.name
        // A user with no department gets null text, which leaves this label empty.
        requireView().findViewById<TextView>(R.id.textViewDepartment).text = user.department?.name
    }

    fun display(reward: RewardInventory) {
        // A null vendor or a null or blank logo shows the vendor name as text instead. INVISIBLE,
        // unlike GONE, keeps the hidden view's space so the layout does not shift.
        if (reward.vendor?.logo.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.textViewVendor).text = reward.vendor?.name
            requireView().findViewById<TextView>(R.id.textViewVendor).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imageViewVendor).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.textViewVendor).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.imageViewVendor).visibility = View.VISIBLE
            PicassoHelper.load(
                reward.vendor?.logo,
                requireView().findViewById<ImageView>(R.id.imageViewVendor),
                R.drawable.logo
            )
        }
        requireView().findViewById<TextView>(R.id.textViewAmount).text =
            CurrencyFormatter.string(reward.amount, reward.currency)
    }

    companion object {
        private const val ARG_USER = "user"
        private const val ARG_REWARD = "reward"

        /**
         * Both objects are CBOR-encoded because the Bundle stores them as byte arrays. Arguments
         * are kept when the fragment is recreated, so onCreate can decode them again.
         */
        fun newInstance(user: User, reward: RewardInventory): AdminRewardAssignFragment {
            val fragment = AdminRewardAssignFragment()
            val cborUser = Cbor.encodeToByteArray(User.serializer(), user)
            val cborReward = Cbor.encodeToByteArray(RewardInventory.serializer(), reward)
            val args = Bundle().apply {
                putByteArray(ARG_USER, cborUser)
                putByteArray(ARG_REWARD, cborReward)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
