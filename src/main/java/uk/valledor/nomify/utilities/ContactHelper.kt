/*
 * Shows dialogs that let the user act on a User's phone number or email address. In each dialog
 * the positive button calls or sends, and the negative button copies the value to the clipboard
 * under the user's name as the clip label.
 */
package uk.valledor.nomify.utilities

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import uk.valledor.nomify.models.core.User

object ContactHelper {

    fun presentPhoneDialog(fragment: Fragment, user: User, callHandler: (String) -> Unit) {
        // A fragment that is not attached to an activity has no context for a dialog, so nothing
        // is shown.
        val activity = fragment.activity ?: return

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(user.firstname + "'s Phone Number")
        builder.setMessage(user.phone)
        // Without CALL_PHONE, the tap only requests the permission, and the result goes to the
        // fragment's onRequestPermissionsResult. callHandler runs only when the permission is
        // already held, so the user taps Call again after granting it.
        builder.setPositiveButton("Call") { _, _ ->
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                fragment.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), Params.REQUEST_PHONE_PERMISSION)
            }
            else {
                callHandler(user.phone!!)
            }
        }
        builder.setNegativeButton("Copy") { _, _ ->
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard == null) {
                return@setNegativeButton
            }
            // Both buttons expect phone to be non-null when tapped.
            val clip = ClipData.newPlainText(user.name, user.phone!!)
            clipboard.setPrimaryClip(clip)
        }
        builder.show()
    }

    fun presentEmailDialog(context: Context, user: User) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(user.firstname + "'s Email Address")
        builder.setMessage(user.email)
        // EXTRA_EMAIL takes an array of recipients, and the rfc822 type with a chooser lets the
        // user pick an email app.
        builder.setPositiveButton("Send Email") { _, _ ->
            val i = Intent(Intent.ACTION_SEND)
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(user.email!!))
            i.type = "message/rfc822"
            context.startActivity(Intent.createChooser(i, "Choose an email client:"))
        }
        builder.setNegativeButton("Copy") { _, _ ->
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard == null) {
                return@setNegativeButton
            }
            val clip = ClipData.newPlainText(user.name, user.email!!)
            clipboard.setPrimaryClip(clip)
        }
        builder.show()
    }
}
