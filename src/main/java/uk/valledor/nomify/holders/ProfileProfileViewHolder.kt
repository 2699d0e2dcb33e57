/*
 * Binds one User to a profile header in a RecyclerView. It loads the avatar, fills in the name,
 * department, star count and point count, and shows or hides each action row. Visibility depends
 * on three things: whether the profile's id matches SessionData.user, the feature switches in
 * Config.standard, and App.flavor. The caller also passes emptiness flags for the profile's lists.
 * display must run before any click handler fires, because the handlers and the star callbacks
 * read the lateinit user that display sets. Starring and revoking a star update the shown count
 * and the button tint in place, without reloading the profile.
 */
package uk.valledor.nomify.holders

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.misc.imageId
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.ContactHelper
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.views.StarView

class ProfileProfileViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Set only by display. The email listener, the star button and the star callbacks all read it,
     * so a click before the first bind would throw UninitializedPropertyAccessException.
     */
    lateinit var user : User

    val imageViewUser = view.findViewById<RoundedImageView>(R.id.imageViewUser)

    val textViewName = view.findViewById<TextView>(R.id.textViewName)
    val textViewDepartment = view.findViewById<TextView>(R.id.textViewDepartment)
    val textViewStars = view.findViewById<TextView>(R.id.textViewStars)
    val textViewPoints = view.findViewById<TextView>(R.id.textViewPoints)

    val buttonEvents = view.findViewById<AppCompatImageButton>(R.id.buttonEvents)
    val buttonHosted = view.findViewById<AppCompatImageButton>(R.id.buttonHosted)
    val buttonStars = view.findViewById<AppCompatImageButton>(R.id.buttonStars)
    val buttonNominate = view.findViewById<AppCompatImageButton>(R.id.buttonNominate)
    val buttonStar = view.findViewById<AppCompatImageButton>(R.id.buttonStar)
    val buttonPhone = view.findViewById<AppCompatImageButton>(R.id.buttonPhone)
    val buttonEmail = view.findViewById<AppCompatImageButton>(R.id.buttonEmail)
    val buttonReward = view.findViewById<AppCompatImageButton>(R.id.buttonReward)
    val buttonHoliday = view.findViewById<AppCompatImageButton>(R.id.buttonHoliday)
    val buttonHolidaySettings = view.findViewById<AppCompatImageButton>(R.id.buttonHolidaySettings)
    val buttonHolidays = view.findViewById<AppCompatImageButton>(R.id.buttonHolidays)

    val layoutEvents = view.findViewById<LinearLayout>(R.id.layoutEvents)
    val layoutHosted = view.findViewById<LinearLayout>(R.id.layoutHosted)
    val layoutStars = view.findViewById<LinearLayout>(R.id.layoutStars)
    val layoutNominate = view.findViewById<LinearLayout>(R.id.layoutNominate)
    val layoutStar = view.findViewById<LinearLayout>(R.id.layoutStar)
    val layoutPhone = view.findViewById<LinearLayout>(R.id.layoutPhone)
    val layoutEmail = view.findViewById<LinearLayout>(R.id.layoutEmail)
    val layoutReward = view.findViewById<LinearLayout>(R.id.layoutReward)
    val layoutHoliday = view.findViewById<LinearLayout>(R.id.layoutHoliday)
    val layoutHolidaySettings = view.findViewById<LinearLayout>(R.id.layoutHolidaySettings)
    val layoutHolidays = view.findViewById<LinearLayout>(R.id.layoutHolidays)

    val imageViewStars = view.findViewById<ImageView>(R.id.imageViewStars)
    val imageViewPoints = view.findViewById<ImageView>(R.id.imageViewPoints)

    val layoutStatus = view.findViewById<FrameLayout>(R.id.layoutStatus)
    val imageViewStatus = view.findViewById<ImageView>(R.id.imageViewStatus)

    val starView = view.findViewById<StarView>(R.id.starView)

    /**
     * The four flags describe the profile's lists. A row for a list marked empty stays GONE, even
     * on the user's own profile.
     */
    fun display(profile: User,
                isStarsEmpty: Boolean,
                isHostedEmpty: Boolean,
                isGoingEmpty: Boolean,
                isHolidayEmpty: Boolean) {

        this.user = profile
        PicassoHelper.load(profile.avatar, imageViewUser)

        // A blank name, such as "  ", falls back to the email so the header is never empty.
        if (profile.name.isBlank()) textViewName.text = profile.email else textViewName.text = profile.name
        // A null department, or a department with a null name, shows an empty string.
        textViewDepartment.text = if (profile.department?.name != null) profile.department?.name else ""
        textViewStars.text = profile.stars.toString()
        textViewPoints.text = profile.points.toString()

        // INVISIBLE keeps the space in the layout, unlike the GONE used elsewhere.
        textViewName.visibility = if (Config.standard.profile.show.name) View.VISIBLE else View.INVISIBLE
        textViewDepartment.visibility = if (Config.standard.profile.show.department) View.VISIBLE else View.INVISIBLE

        // These four rows appear only when viewing one's own profile. Each also needs its feature
        // switch on and its list non-empty, and the holidays row also needs the NOMIFY flavor.
        layoutEvents.visibility = if (profile.id == SessionData.user?.id && Config.standard.events.isActive && !isGoingEmpty) View.VISIBLE else View.GONE
        layoutHosted.visibility = if (profile.id == SessionData.user?.id && Config.standard.events.isActive && !isHostedEmpty) View.VISIBLE else View.GONE
        layoutStars.visibility = if (profile.id == SessionData.user?.id && Config.standard.stars.isActive && !isStarsEmpty) View.VISIBLE else View.GONE
        layoutHolidays.visibility = if (profile.id == SessionData.user?.id && Config.standard.holiday.isActive && !isHolidayEmpty && App.flavor == Flavor.NOMIFY) View.VISIBLE else View.GONE

        // These rows appear only on someone else's profile. Nominate also needs nominations active
        // and nominations.date.isWithinDates() to be true.
        layoutNominate.visibility = if (!(profile.id == SessionData.user?.id) && Config.standard.nominations.isActive && Config.standard.nominations.date.isWithinDates()) View.VISIBLE else View.GONE
        layoutStar.visibility = if (!(profile.id == SessionData.user?.id) && Config.standard.stars.isActive) View.VISIBLE else View.GONE
        // isNullOrBlank already rejects null, so a phone of null or "" hides the row.
        layoutPhone.visibility = if (!(profile.id == SessionData.user?.id) && user.phone != null && !user.phone.isNullOrBlank()) View.VISIBLE else View.GONE
        layoutEmail.visibility = if (!(profile.id == SessionData.user?.id) && user.email != null && !user.email.isNullOrBlank()) View.VISIBLE else View.GONE
        layoutReward.visibility = if (!(profile.id == SessionData.user?.id) && Config.standard.more.menu.admin.rewards) View.VISIBLE else View.GONE

        // Each counter is hidden together with its icon, so no icon is left without a number.
        textViewStars.visibility = if (Config.standard.stars.isActive) View.VISIBLE else View.GONE
        imageViewStars.visibility = if (Config.standard.stars.isActive) View.VISIBLE else View.GONE

        textViewPoints.visibility = if (Config.standard.points.isActive) View.VISIBLE else View.GONE
        imageViewPoints.visibility = if (Config.standard.points.isActive) View.VISIBLE else View.GONE

        // These two holiday rows do not check whose profile this is. They depend only on the
        // STAFFLEAVE flavor, holiday being active, and user.myApprovee.
        layoutHoliday.visibility = if (Config.standard.holiday.isActive && App.flavor == Flavor.STAFFLEAVE && user.myApprovee) View.VISIBLE else View.GONE
        layoutHolidaySettings.visibility = if (Config.standard.holiday.isActive && App.flavor == Flavor.STAFFLEAVE && user.myApprovee) View.VISIBLE else View.GONE

        // Listeners are reassigned on every bind, which replaces the ones from the user this
        // recycled holder showed before.
        buttonEmail.setOnClickListener(emailListener)

        // A starred user gets a confirmation to revoke the star, while an unstarred user opens the
        // StarView menu.
        buttonStar.setOnClickListener {
            if (user.isStarred) {
                presentRevokeAlert(user)
            } else {
                starView.expandMenu()
            }
        }

        // The tint is set on every bind because a recycled holder still carries the previous
        // user's tint.
        setStarButtonColor(user.isStarred)

        // StarView gets the same User object, so the submitted-star callback below changes the
        // object this holder displays.
        starView.user = user

        // Reflect a newly submitted star locally
        starView.starSubmittedListener = {
            user.isStarred = true
            user.stars++
            textViewStars.text = user.stars.toString()
            setStarButtonColor(true)
        }

        // The status badge is hidden when the user has no status or when profile status is
        // switched off in the config.
        layoutStatus.visibility = if (user.status == null || !Config.standard.profile.status) View.GONE else View.VISIBLE

        user.status?.imageId?.let { imageViewStatus.setImageResource(it) }

        // Inactive users are drawn at half opacity across the avatar, the name and the department.
        imageViewUser.alpha = if (user.isActive) 1.0f else 0.5f
        textViewName.alpha = if (user.isActive) 1.0f else 0.5f
        textViewDepartment.alpha = if (user.isActive) 1.0f else 0.5f
    }

    /**
     * Resolves the theme attribute star or textMedium to a color. SRC_ATOP keeps the icon's shape
     * and alpha and replaces only its color. mutate() gives this button its own drawable state, so
     * the filter does not reach other views that share the same drawable resource.
     */
    internal fun setStarButtonColor(isStarred: Boolean) {
        val color = view.context.getThemeColor(if (isStarred) R.attr.star else R.attr.textMedium)
        val drawable = buttonStar.drawable.mutate()
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        buttonStar.setImageDrawable(drawable)
    }

    /**
     * Does nothing when the user has no email. Otherwise ContactHelper builds and shows the email
     * dialog.
     */
    private val emailListener = View.OnClickListener {
        if (user.email == null) return@OnClickListener
        val context = view.context
        ContactHelper.presentEmailDialog(context, user)
    }

    /**
     * Cancel only closes the dialog. Revoke asks the server to delete the star, and the local
     * state changes only after a successful result, so a failed call leaves the star shown.
     */
    private fun presentRevokeAlert(user: User) {
        val builder = AlertDialog.Builder(view.context)
        builder.setTitle("You've already starred " + user.name)
        builder.setMessage("Would you like to revoke the star?")

        builder.setNegativeButton("Cancel") { dialog, which -> }

        builder.setPositiveButton("Revoke") { dialog, which ->
            Network.stars.delete(
                user.id
            ) { result: NetworkResult<Boolean> ->
                if (result.isSuccess) {
                    this.user.isStarred = false
                    // The count is clamped at zero, so a user showing 0 stars stays at 0 rather
                    // than dropping to -1. When called from the star button, the parameter and
                    // this.user are the same object.
                    this.user.stars = (user.stars - 1).coerceAtLeast(0)
                    textViewStars.text = user.stars.toString()
                    setStarButtonColor(false)
                }
            }
        }

        // Builds and shows the dialog in one step. The network call starts only when Revoke is
        // pressed.
        builder.show()
    }
}
