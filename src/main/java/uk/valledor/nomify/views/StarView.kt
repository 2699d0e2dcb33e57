/*
 * A full-screen overlay for giving a user a star: a circular menu of reason buttons plus a close
 * button, a panel showing the chosen reason's text, an optional message field and a submit button.
 * Reasons come from session data, or are fetched once during construction if it has none, and are
 * turned into menu buttons. The menu calls back didSelect and didDeselect, which show a reason or
 * close the overlay. Submitting posts the star and then closes the menu after a delay. The user
 * must be set first, or submit does nothing.
 */
package uk.valledor.nomify.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.fadeIn
import uk.valledor.nomify.extensions.fadeOut
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.misc.StarReason
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NomAnalytics

class StarView : ConstraintLayout, CircularMenu.MenuListener {

    var user: User? = null
    var starSubmittedListener: ((() -> Unit)?) = null
    /**
     * Taken from session data when the view is built; if that is null, configureThis fetches the
     * reasons and stores them here.
     */
    var reasons: List<StarReason>? = SessionData.reasons

    // The layout must be inflated before the child views below are looked up
    init {
        inflate(getContext(), R.layout.star_view, this)
    }

    /**
     * Without a primary constructor, these initializers run after the init block and before each
     * constructor body, so configureThis sees the inflated children.
     */
    val circularMenu: CircularMenu = findViewById(R.id.circularMenu)
    val buttonStar: ExplodingButton = findViewById(R.id.starButton)
    val detailLayout: ConstraintLayout = findViewById(R.id.detailLayout)
    val messageLayout: ConstraintLayout = findViewById(R.id.messageLayout)
    val buttonSubmit: Button = findViewById(R.id.buttonSubmit)
    val buttonShowMessage: Button = findViewById(R.id.buttonShowMessage)
    val buttonClose: ImageButton = findViewById(R.id.buttonClose)

    constructor(context: Context) : super(context) {
        configureThis()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        configureThis()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        configureThis()
    }

    /**
     * The view starts fully faded out. The layout transition animates only size changes, because
     * appearing and disappearing are done by the explicit fades.
     */
    private fun configureThis() {
        fadeOut(0)
        setBackgroundColor(context.getThemeColor(R.attr.backgroundLight))
        clipChildren = false
        val transition = LayoutTransition()
        transition.enableTransitionType(LayoutTransition.CHANGING)
        transition.disableTransitionType(LayoutTransition.APPEARING)
        transition.disableTransitionType(LayoutTransition.DISAPPEARING)
        layoutTransition = transition
        circularMenu.menuListener = this
        // Converts 22dp to pixels for the current screen density.
        circularMenu.buttonRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, resources.displayMetrics)
        val currentReasons = reasons
        if (currentReasons != null) {
            circularMenu.buttons = generateButtons(currentReasons)
        } else {
            // If the result is null, this view assigns no buttons to the menu.
            Network.stars.getReasons { response ->
                val result = response.result
                if (result != null) {
                    reasons = result
                    circularMenu.buttons = generateButtons(result)
                }
            }
        }
        buttonSubmit.setOnClickListener(submitButtonListener)
        buttonShowMessage.setOnClickListener(messageButtonListener)
        // The close button and the show-message button share one toggle listener.
        buttonClose.setOnClickListener(messageButtonListener)
    }

    /**
     * Marking the overlay clickable lets it consume touches while open. closeMenu clears this flag
     * again.
     */
    fun expandMenu() {
        fadeIn()
        circularMenu.show(true)
        buttonStar.fadeIn(circularMenu.getTotalAnimationDuration())
        isClickable = true
    }

    fun closeMenu() {
        circularMenu.hide()
        fadeOut(circularMenu.getTotalAnimationDuration())
        // The star fades out in half the time the menu takes to hide.
        buttonStar.fadeOut(circularMenu.getTotalAnimationDuration() / 2)
        isClickable = false
        // Once the menu's hide animation has run, this hides the reason panel and dismisses the
        // keyboard.
        Handler().postDelayed(
            {
                setReasonVisibility(false)
                val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.editTextMessage).windowToken, 0)
            },
            circularMenu.getTotalAnimationDuration()
        )
    }

    /**
     * The close button comes first with ID_CLOSE. Each reason button's id is its list index, so
     * three reasons give ids ID_CLOSE, 0, 1 and 2, and those ids index straight back into reasons.
     */
    private fun generateButtons(currentReasons: List<StarReason>): List<CircularMenu.CircularMenuButton> {
        val buttonList: MutableList<CircularMenu.CircularMenuButton> = mutableListOf()
        buttonList.add(CircularMenu.CircularMenuButton(
            ID_CLOSE,
            ContextCompat.getDrawable(context, R.drawable.ic_close)?.apply {
                setColorFilter(context.getThemeColor(R.attr.textLight), PorterDuff.Mode.SRC_ATOP)
            },
            null,
            null,
            context.getThemeColor(R.attr.error)
        ))
        for ((i, reason) in currentReasons.withIndex()) {
            buttonList.add(CircularMenu.CircularMenuButton(
                i,
                null,
                reason.icon,
                context.getThemeColor(R.attr.textLight),
                context.getThemeColor(R.attr.primary))
            )
        }
        return buttonList
    }

    private fun setReasonVisibility(isShown: Boolean) {
        if (isShown) detailLayout.fadeIn() else detailLayout.fadeOut(goneWhenFaded = true)
    }

    private fun setMessageVisibility(isShown: Boolean) {
        if (isShown) messageLayout.fadeIn() else messageLayout.fadeOut(goneWhenFaded = true)
        // The check "!= false" treats null text like blank text, so an empty or missing message
        // shows "Add Message" and any other text shows "Edit Message".
        buttonShowMessage.text = if (isShown) "Hide Message" else {
            if (findViewById<EditText>(R.id.editTextMessage).text?.isBlank() != false)
                "Add Message" else "Edit Message"
        }
    }

    /**
     * Nothing happens without a user id, without a selection, or when the selected id is outside
     * reasons; null reasons count as size 0.
     */
    private fun submitStar() {
        val possibleIndex = circularMenu.selectedId
        val userId = user?.id ?: return
        // The network callback below captures this handler to delay the listener call.
        val handler = Handler()
        if (possibleIndex == null || possibleIndex >= (reasons?.size ?: 0))
            return
        setMessageVisibility(false)
        val reason = reasons?.get(possibleIndex) ?: return
        // The message is sent trimmed. The callback sets the star to the real outcome and logs
        // analytics whether or not the post succeeded, then calls the listener 500 ms after a
        // success.
        Network.stars.post(userId, reason.id, findViewById<EditText>(R.id.editTextMessage).text?.toString()?.trim()) {
            buttonStar.setOn(it.isSuccess, false)
            NomAnalytics.logStar(context, reason)
            if (it.isSuccess) {
                handler.postDelayed({ starSubmittedListener?.invoke() }, 500)
            }
        }
        // The star is shown as on before the response arrives, and the menu closes 400 ms later in
        // any case.
        buttonStar.setOn(true, true)
        handler.postDelayed({ didSelect(ID_CLOSE) }, 400)
    }

    override fun didSelect(id: Int) {
        if (id == ID_CLOSE) closeMenu()
        else {
            setReasonVisibility(true)
            // ID_CLOSE is handled above, so only ids within reasons reach the text lookup.
            if (id < (reasons?.size ?: 0))
                findViewById<TextView>(R.id.textViewContent).text = reasons?.get(id)?.reason
        }
    }

    /**
     * Any deselection hides the reason panel, whatever the id.
     */
    override fun didDeselect(id: Int) {
        setReasonVisibility(false)
    }

    private val messageButtonListener = OnClickListener {
        // Shows the message field unless it is exactly VISIBLE; otherwise hides it.
        setMessageVisibility(messageLayout.visibility != View.VISIBLE)
    }

    private val submitButtonListener = OnClickListener {
        submitStar()
    }

    companion object {
        // Past every reason index, since each reason button's id is its index.
        private const val ID_CLOSE = Int.MAX_VALUE
    }

}
