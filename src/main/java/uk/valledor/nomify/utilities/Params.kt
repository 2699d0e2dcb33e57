/*
 * Shared constants for screens passing data: request codes for activity results and permissions,
 * custom result codes, and string keys for intent extras and arguments. EVENT and ITEM_EVENT share
 * the value "event", so as extra keys they read and overwrite the same entry.
 */
package uk.valledor.nomify.utilities

object Params {
    const val LOCATION_REQUEST = 1
    const val REQUEST_CREATE_OR_UPDATE = 100

    /**
     * Custom result codes; both differ from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    const val SUCCESS = 2
    const val DELETED = 3

    const val EDITING_POST = "EDITING_POST"
    const val EDITING_EVENT = "EDITING_EVENT"

    const val ITEM_POST = "post"
    const val ITEM_EVENT = "event"

    const val REQUEST_EVENT = 12

    const val PARAM_EVENT = "event_to_display"
    const val PARAM_POST = "post_to_display"
    const val PARAM_IMAGE = "image_to_display"

    const val IMAGE_REQUEST = 4
    const val NOTIFICATION_REQUEST = 5
    const val IMAGE_REQUEST_ALT = 6

    const val NOMINATION_REQUEST = 113
    const val NOMINATION_EDITED = 114
    const val NOMINATION_DELETED = 115
    const val NOMINATIONS_REQUEST = 116

    const val REQUEST_PHONE_PERMISSION = 196
    const val REQUEST_CALENDAR_PERMISSION = 197

    const val REQUEST_SELECT_DOCUMENT = 200
    const val REQUEST_SELECT_USERS = 201
    const val REQUEST_SELECT_HOLIDAYS = 202

    const val EVENT = "event"

    const val FLUTTER_KEY = "nomify_flutter_engine"

    const val PROFILE = "profile"
    const val NOTIFICATIONS = "notifications"
    const val NOMINATIONS = "nominations"
    const val USER = "user"
    const val NOMINATION = "nomination"

    const val IS_WELCOME = "is_welcome"
    const val INTERNAL_URL = "internal_url"

    const val WELCOME_PASSWORD = "welcome_password"

    const val NOTIFICATION_ID = "notification_id"
    const val DELETED_ID = "deleted_id"
}
