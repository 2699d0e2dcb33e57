/*
 * Sends app usage events and user properties to Firebase Analytics. Each public log method packs
 * its arguments into a Bundle through the builder overload of log, which hands the bundle to the
 * base log. The base log checks the ENABLED switch, falls back to the application context when
 * none is given, writes a logcat line and posts the event. Event names and custom keys come from
 * the private Event and Param objects; the other keys are string literals. setUserProperties and
 * clearUserProperties set or remove the user-scoped properties.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.sybemex.cosmocalendar.selection.SelectionState
import com.google.firebase.analytics.FirebaseAnalytics
import uk.valledor.nomify.App
import uk.valledor.nomify.models.core.Company
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.internal.Filter
import uk.valledor.nomify.models.misc.StarReason
import uk.valledor.nomify.models.nominations.Nomination
import uk.valledor.nomify.models.rewards.Reward
import uk.valledor.nomify.models.rewards.RewardInventory
import java.util.Locale

object NomAnalytics {

    /**
     * Compile-time switch; false turns every log, screen-name and user-property call into a no-op.
     */
    private const val ENABLED = true

    fun setScreenName(fragment: Fragment, name: String) {
        if (!ENABLED) return
        // A fragment not attached to an activity yields null here, and then no screen is recorded.
        fragment.activity?.let {
            FirebaseAnalytics.getInstance(it).setCurrentScreen(it, name, null)
        }
    }

    /**
     * A null context is accepted by every caller; the application context stands in, so logging
     * still works from detached screens.
     */
    private fun log(context: Context?, name: String, bundle: Bundle? = null) {
        if (!ENABLED) return
        val ctx = context ?: App.applicationContext
        Log.i("@NomAnalytics", "Log firebase event: $name - $bundle")
        FirebaseAnalytics.getInstance(ctx).logEvent(name, bundle)
    }

    /**
     * The lambda runs with the new Bundle as receiver, so callers write putString(...) directly;
     * the bundle is built even when ENABLED is false and then dropped by the base overload.
     */
    private fun log(context: Context?, name: String, bundleConfig: Bundle.() -> Unit) {
        val bundle = Bundle().also { bundle ->
           bundleConfig(bundle)
        }
        log(context, name, bundle)
    }

    fun logLogin(context: Context?, company: Company) {
        log(context, Event.LOGIN) {
            putString("item_name", company.name)
        }
    }

    fun logStar(context: Context?, starReason: StarReason) {
        log(context, Event.STAR) {
            putString("item_id", starReason.id)
            putString("item_name", starReason.reason)
        }
    }

    fun logNomination(context: Context?, nomination: Nomination) {
        log(context, Event.NOMINATION) {
            // Nominations without an award still log, under the label "No Award".
            putString("item_name", nomination.award?.name ?: "No Award")
        }
    }

    fun logHoliday(context: Context?, holiday: HolidayRequest) {
        log(context, Event.HOLIDAY) {
            // The logged value is the day total from HolidayUtils.count, stored as a Float.
            putFloat("value", HolidayUtils.count(holiday.days))
        }
    }

    fun logProfileUpdate(context: Context?, isSelf: Boolean) {
        log(context, Event.PROFILE_UPDATE) {
            // Booleans go in as ints through the file-private toInt at the bottom, e.g. isSelf
            // true logs is_self = 1.
            putInt(Param.IS_SELF, isSelf.toInt())
        }
    }
    
    fun logAvatarUpdate(context: Context?, isSelf: Boolean) {
        log(context, Event.AVATAR_UPDATE) {
            putInt(Param.IS_SELF, isSelf.toInt())
        }
    }

    fun logPasswordUpdate(context: Context?) {
        log(context, Event.PASSWORD_UPDATE)
    }

    fun logWelcomeName(context: Context?) {
        log(context, Event.WELCOME_NAME_SET)
    }

    fun logWelcomePassword(context: Context?) {
        log(context, Event.WELCOME_PASSWORD_SET)
    }

    fun logRewardUse(context: Context?, reward: Reward) {
        log(context, Event.REWARD_USE) {
            // A missing vendor or currency is replaced by fixed labels, so these keys are present
            // on every reward event.
            putString("item_brand", reward.vendor?.name ?: "Unknown")
            putInt("value", reward.amount)
            putString("currency", reward.currency ?: "---")
        }
    }

    fun logRewardAssign(context: Context?, reward: RewardInventory) {
        log(context, Event.REWARD_SEND) {
            putInt("value", reward.amount)
            putString("currency", reward.currency ?: "---")
        }
    }

    fun logRewardLoad(context: Context?, reward: Reward) {
        log(context, Event.REWARD_LOAD) {
            putString("item_brand", reward.vendor?.name ?: "Unknown")
            putInt("value", reward.amount)
            putString("currency", reward.currency ?: "---")
        }
    }

    /**
     * Only Post and the feed Event model are logged; any other FeedContentItem subtype sends
     * nothing. The feed Event is written fully qualified because Event here names the private
     * constant holder.
     */
    fun logCreate(context: Context?, item: FeedContentItem) {
        if (item is Post) {
            log(context, Event.POST_CREATED) {
                // The action enum name is lowercased, with "No action" when the post has none;
                // quantity counts attached documents, 0 when the list is null.
                putString("item_name", item.action?.name?.lowercase(Locale.getDefault()) ?: "No action")
                putInt("quantity", item.documents?.size ?: 0)
                putInt(Param.HAS_ATTACHED_IMAGE, (!item.image.isNullOrEmpty()).toInt())
            }
        } else if (item is uk.valledor.nomify.models.feed.Event) {
            log(context, Event.EVENT_CREATED) {
                putInt("quantity", item.documents?.size ?: 0)
                putInt(Param.HAS_ATTACHED_IMAGE, (!item.image.isNullOrEmpty()).toInt())
            }
        }
    }

    fun logDelete(context: Context?, item: FeedContentItem) {
        // Unlike logCreate, every item that is not a Post is reported as an event deletion.
        if (item is Post) {
            log(context, Event.POST_DELETED)
        } else {
            log(context, Event.EVENT_DELETED)
        }
    }

    fun logActionChanged(context: Context?, isComplete: Boolean) {
        log(context, Event.ACTION_CHANGED) {
            putInt(Param.IS_COMPLETE, isComplete.toInt())
        }
    }

    fun logDocumentDownloadFeed(context: Context?) {
        log(context, Event.DOCUMENT_DOWNLOADED_FEED)
    }

    fun logDocumentDownloadMore(context: Context?) {
        log(context, Event.DOCUMENT_DOWNLOADED_MORE)
    }

    fun logCalendarLinkCopy(context: Context?, name: String) {
        log(context, Event.CALENDAR_LINK_COPY) {
            putString("item_name", name)
        }
    }

    fun logHolidayApproved(context: Context?, request: HolidayRequest) {
        log(context, Event.HOLIDAY_APPROVED) {
            putFloat("value", HolidayUtils.count(request.days))
        }
    }

    fun logHolidayRejected(context: Context?, request: HolidayRequest) {
        log(context, Event.HOLIDAY_REJECTED) {
            putFloat("value", HolidayUtils.count(request.days))
            // The reason text sits two levels deep in the response; any missing link gives "No
            // reason".
            putString("item_name", request.response?.message?.message ?: "No reason")
        }
    }

    fun logHolidayDelete(context: Context?, request: HolidayRequest) {
        log(context, Event.HOLIDAY_DELETED) {
            // Records the response status name lowercased, or "No response" when the request has
            // no response or status.
            putString("content_type", request.response?.status?.name?.lowercase(Locale.getDefault()) ?: "No response")
        }
    }

    fun logHolidayDaySelected(context: Context?, type: SelectionState) {
        log(context, Event.HOLIDAY_DAY_SELECTED) {
            putString("item_name", type.name.lowercase(Locale.getDefault()))
        }
    }

    fun logCompanySignup(context: Context?, name: String) {
        log(context, Event.COMPANY_SIGN_UP) {
            putString("item_name", name)
        }
    }

    fun logSignup(context: Context?) {
        log(context, Event.SIGN_UP)
    }

    fun logPasswordReset(context: Context?) {
        log(context, Event.PASSWORD_RESET)
    }

    fun logFilter(context: Context?, filter: Filter) {
        log(context, Event.FILTER_SELECTED) {
            putString("item_name", filter.name)
        }
    }

    fun logTutorial(context: Context?, isSkipped: Boolean, name: String) {
        // One method feeds two events: isSkipped picks tutorial_skipped, otherwise
        // tutorial_completed, both carrying the tutorial name.
        log(context, if (isSkipped) Event.TUTORIAL_SKIPPED else Event.TUTORIAL_COMPLETED) {
            putString("item_name", name)
        }
    }

    fun setUserProperties(context: Context?, user: User?, company: Company?) {
        if (!ENABLED) return
        val firebase = FirebaseAnalytics.getInstance(context ?: App.applicationContext)
        // A null user or company leaves its properties as they were, so a call with only a company
        // updates the company fields alone.
        user?.let {
            firebase.setUserProperty(Param.USER_ID, user.id)
            // Flags are stored as "true" or "false" strings because Firebase user properties take
            // string values.
            firebase.setUserProperty(Param.USER_IS_ADMIN, user.isAdmin.toString())
            firebase.setUserProperty(Param.USER_IS_MANAGER, user.isManager.toString())
        }
        company?.let {
            firebase.setUserProperty(Param.COMPANY_ID, company.id)
            firebase.setUserProperty(Param.COMPANY_NAME, company.name)
        }
    }

    fun clearUserProperties(context: Context?) {
        if (!ENABLED) return
        val firebase = FirebaseAnalytics.getInstance(context ?: App.applicationContext)
        // Passing null removes each of the five properties, so later events are no longer tagged
        // with the previous user or company.
        firebase.setUserProperty(Param.USER_ID, null)
        firebase.setUserProperty(Param.USER_IS_ADMIN, null)
        firebase.setUserProperty(Param.USER_IS_MANAGER, null)
        firebase.setUserProperty(Param.COMPANY_ID, null)
        firebase.setUserProperty(Param.COMPANY_NAME, null)
    }

    /**
     * Custom parameter and user property keys; setUserProperties and clearUserProperties share
     * them, so both touch the same five names.
     */
    private object Param {
        const val USER_ID = "user_id"
        const val USER_IS_ADMIN = "user_is_admin"
        const val USER_IS_MANAGER = "user_is_manager"
        const val COMPANY_ID = "company_id"
        const val COMPANY_NAME = "company_name"
        const val IS_SELF = "is_self"
        const val HAS_ATTACHED_IMAGE = "has_attached_image"
        const val IS_COMPLETE = "is_complete"
    }

    /**
     * Event names as sent to Firebase, used only by the log methods above.
     */
    private object Event {
        const val SIGN_UP = "sign_up"
        const val COMPANY_SIGN_UP = "company_sign_up"
        const val LOGIN = "login_to_company"
        const val POST_CREATED = "post_created"
        const val POST_DELETED = "post_deleted"
        const val EVENT_CREATED = "event_created"
        const val EVENT_DELETED = "event_deleted"
        const val HOLIDAY = "holiday_request"
        const val NOMINATION = "nomination"
        const val STAR = "star"
        const val REWARD_USE = "reward_use"
        const val REWARD_SEND = "reward_send"
        const val REWARD_LOAD = "reward_load"
        const val ACTION_CHANGED = "action_changed"
        const val PROFILE_UPDATE = "profile_update"
        const val AVATAR_UPDATE = "avatar_update"
        const val PASSWORD_UPDATE = "password_update"
        const val PASSWORD_RESET = "password_reset"
        const val DOCUMENT_DOWNLOADED_FEED = "document_downloaded_feed"
        const val DOCUMENT_DOWNLOADED_MORE = "document_downloaded_more"
        const val CALENDAR_LINK_COPY = "calendar_link_copy"
        const val HOLIDAY_APPROVED = "holiday_approved"
        const val HOLIDAY_REJECTED = "holiday_rejected"
        const val HOLIDAY_DELETED = "holiday_deleted"
        const val HOLIDAY_DAY_SELECTED = "holiday_day_selected"
        const val FILTER_SELECTED = "filter_selected"
        const val WELCOME_NAME_SET = "welcome_name_set"
        const val WELCOME_PASSWORD_SET = "welcome_password_set"
        const val TUTORIAL_COMPLETED = "tutorial_completed"
        const val TUTORIAL_SKIPPED = "tutorial_skipped"
    }
}

/**
 * File-private, so it does not extend Boolean elsewhere; encodes flags as 1 or 0 bundle ints.
 */
private fun Boolean.toInt() = if (this) 1 else 0
