/*
 * Opens a detail screen for one feed item, either a post or an event, sent as CBOR bytes. It hands
 * the decoded item to a FeedDetailFragment in the frame. It also sets the status bar and
 * navigation bar to the theme's light background.
 */
package uk.valledor.nomify.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.fragments.home.FeedDetailFragment
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.Post

class FeedDetailActivity : BaseFragmentActivity() {

    lateinit var item: FeedContentItem
    lateinit var fragment: FeedDetailFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.standard.color.themeId)
        setContentView(R.layout.activity_feed_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val postBytes = intent.getByteArrayExtra("post")
        // A "post" extra takes priority. Only when it is missing is the "event" extra read.
        item = if (postBytes != null) {
            Cbor.decodeFromByteArray(Post.serializer(), postBytes)
        } else {
            val eventBytes = intent.getByteArrayExtra("event")
            // If neither extra is present, the !! throws and the activity fails to start.
            Cbor.decodeFromByteArray(Event.serializer(), eventBytes!!)
        }

        fragment = FeedDetailFragment.newInstance(item)
        replaceFragment(fragment, R.id.fragmentFrame)

        window.navigationBarColor = getThemeColor(R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(R.attr.backgroundLight)
    }
}
