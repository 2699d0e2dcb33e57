/*
 * Full-screen notification list that attaches a notification fragment, then hands it any
 * notifications passed in the intent as a CBOR-encoded list.
 */
package uk.valledor.nomify.activities

import android.os.Bundle
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.fragments.home.NotificationFragment
import uk.valledor.nomify.models.core.Notification

class NotificationActivity : BaseFragmentActivity() {
    private val notificationFragment by lazy { NotificationFragment.newInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(Config.standard.color.themeId)

        setContentView(R.layout.activity_notification)

        // The fragment is committed before decoding, so the list goes to the same lazily created
        // instance shown in the frame.
        this.replaceFragment(notificationFragment, R.id.fragmentFrame)

        // Without the extra, or with null bytes, nothing is passed to the fragment; malformed CBOR
        // makes decoding throw.
        if (intent.hasExtra("notifications")) {
            val data = intent.getByteArrayExtra("notifications")
            val notifications = if (data != null) Cbor.decodeFromByteArray(ListSerializer(Notification.serializer()), data) else null
            notifications?.let { notificationFragment.setNotifications(it) }
        }

        window.navigationBarColor = getThemeColor(R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(R.attr.backgroundLight)
    }
}
