/*
 * Hosts a two-step post editor in one frame, with a create fragment shown first and a detail
 * fragment pushed on top of it. onCreate decodes an event or a post from CBOR bytes in the intent
 * to prefill the create fragment, or leaves its item null for a new post. showDetailFragment hands
 * the item forward and pushes the detail fragment onto the back stack, and unwindToFirstFragment
 * pops it and hands the item back. Both fragments are built lazily once and then reused, so each
 * keeps the editingItem it was given.
 */
package uk.valledor.nomify.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.fragments.home.PostDetailFragment
import uk.valledor.nomify.fragments.home.PostFragment
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.Post

class PostActivity : BaseFragmentActivity() {

    private val fragmentCreate by lazy { PostFragment.newInstance() }
    private val fragmentDetails by lazy { PostDetailFragment.newInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.standard.color.themeId)
        setContentView(R.layout.activity_post)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The event extra is checked first, so an intent carrying both an event and a post edits
        // the event.
        fragmentCreate.editingItem = if (intent.hasExtra("EDITING_EVENT")) {
            val byteArray = intent.getByteArrayExtra("EDITING_EVENT")
            Cbor.decodeFromByteArray<Event>(byteArray!!)
        }
        else if (intent.hasExtra("EDITING_POST")) {
            val byteArray = intent.getByteArrayExtra("EDITING_POST")
            Cbor.decodeFromByteArray<Post>(byteArray!!)
        }
        else {
            null
        }

        replaceFragment(fragmentCreate, R.id.fragmentFrame, addToBackStack = false)

        window.navigationBarColor = getThemeColor(this, R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(this, R.attr.backgroundLight)
    }

    fun unwindToFirstFragment(item: FeedContentItem) {
        // This pops the entry that showDetailFragment pushed, then gives the item, possibly
        // changed on the detail screen, back to the create fragment.
        supportFragmentManager.popBackStack()
        fragmentCreate.editingItem = item
    }

    fun showDetailFragment(item: FeedContentItem) {
        fragmentDetails.editingItem = item
        replaceFragment(fragmentDetails, R.id.fragmentFrame, addToBackStack = true)
    }
}
