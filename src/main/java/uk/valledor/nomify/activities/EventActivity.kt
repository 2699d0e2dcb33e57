/*
 * Shows one feed event that arrives as CBOR bytes, and lets a user with edit rights open
 * PostActivity to change it. The decoded event and its raw bytes are kept together, so the bytes
 * can be passed on unchanged. onActivityResult handles the editor's reply. After an edit it
 * refreshes the fragment and sets the new bytes as this activity's result. After a delete it
 * passes the deleted id back and finishes.
 */
package uk.valledor.nomify.activities

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.extensions.setupBar
import uk.valledor.nomify.fragments.home.EventFragment
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.utilities.FeedPermissionsHelper
import uk.valledor.nomify.utilities.Params

class EventActivity : AppCompatActivity() {
    /**
     * Always replaced together with eventData, so the two describe the same event.
     */
    lateinit var event: Event
    lateinit var eventData: ByteArray

    lateinit var eventFragment: EventFragment

    /**
     * Sends the original bytes rather than re-encoding event, so the editor gets exactly what this
     * screen received.
     */
    private val editClickListener = View.OnClickListener {
        val options = ActivityOptions.makeSceneTransitionAnimation(this)
        val requestIntent = Intent(this, PostActivity::class.java)
        requestIntent.putExtra("EDITING_EVENT", eventData)
        startActivityForResult(requestIntent, Params.REQUEST_EVENT, options.toBundle())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.standard.color.themeId)
        setContentView(R.layout.activity_event)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The caller must supply the "event" extra; without it the !! throws and the activity
        // fails to start.
        eventData = intent.getByteArrayExtra("event")!!
        event = Cbor.decodeFromByteArray(Event.serializer(), eventData)

        val canEdit = FeedPermissionsHelper.canEdit(event)

        setupBar(
            CustomBarConfig(
                title = "Event",
                leftIcon = R.drawable.ic_edit.takeIf { canEdit },
                leftListener = editClickListener,
                rightIcon = R.drawable.ic_modal_close,
                rightListener = View.OnClickListener { supportFinishAfterTransition() }
            )
        )

        eventFragment = EventFragment.newInstance(event)
        replaceFragment(eventFragment, R.id.fragmentFrame)

        window.navigationBarColor = getThemeColor(R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(R.attr.backgroundLight)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            Params.REQUEST_EVENT -> {
                when (resultCode) {
                    Params.SUCCESS -> {
                        // edited event
                        val bytes = data?.getByteArrayExtra("event")
                        if (bytes != null) {
                            // The edited bytes replace both fields and the fragment's copy before
                            // it is redrawn.
                            val event = Cbor.decodeFromByteArray(Event.serializer(), bytes)
                            this.event = event
                            eventData = bytes
                            eventFragment.event = event
                            eventFragment.display(event)

                            // The result is only set here, and it reaches the caller when the user
                            // later closes this screen.
                            val returnIntent = Intent()
                            returnIntent.putExtra("event", bytes)
                            setResult(Params.SUCCESS, returnIntent)
                        }
                    }
                    Params.DELETED -> {
                        // deleted event
                        val returnIntent = Intent()
                        // The id is passed on as it came, even if it is null.
                        val id = data?.getStringExtra("deleted_id")
                        returnIntent.putExtra("deleted_id", id)
                        setResult(Params.DELETED, returnIntent)
                        // Closes right away, because the event it shows no longer exists.
                        finish()
                    }
                }
            }
        }
    }
}
