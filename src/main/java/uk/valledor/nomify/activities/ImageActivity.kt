/*
 * Shows one feed post or event full screen as a zoomable image, with its title and body laid over
 * it. onCreate decodes the CBOR-encoded item from the intent and prefers raw image bytes over the
 * item's image URL. It then fills the text views and wires up two taps: a tap on the image shows
 * or hides the overlay through toggleUIVisibility and setUIVisibility, and the close button goes
 * back.
 */
package uk.valledor.nomify.activities

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.utilities.PicassoHelper

class ImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme and the full-screen flags are applied before setContentView so the inflated
        // layout picks them up; requestWindowFeature is only accepted before content is added.
        setTheme(Config.standard.color.themeId)

        setFullScreenMode()

        setContentView(R.layout.activity_image)

        val postData = intent.getByteArrayExtra("post_to_display")
        val eventData = intent.getByteArrayExtra("event_to_display")

        // A post takes precedence; when there is no post extra, the event extra must be present,
        // since it is unwrapped with !!.
        val item: FeedContentItem = if (postData != null) {
            Cbor.decodeFromByteArray<Post>(postData)
        } else {
            Cbor.decodeFromByteArray<Event>(eventData!!)
        }

        val imageData = intent.getByteArrayExtra("image_to_display")
        // Bytes passed in the intent win over the URL, so no fetch is made; with neither, the view
        // keeps its layout default.
        if (imageData != null) {
            val image = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            this.findViewById<PhotoView>(R.id.imageView).setImageBitmap(image)
        } else if (item.image != null) {
            PicassoHelper.load(item.image!!, this.findViewById<PhotoView>(R.id.imageView), R.drawable.black)
        }

        this.findViewById<TextView>(R.id.textViewTitle).text = item.title
        this.findViewById<TextView>(R.id.textViewBody).text = item.body

        setUIVisibility(View.VISIBLE)

        this.findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { onBackPressed() }
        this.findViewById<PhotoView>(R.id.imageView).setOnClickListener { toggleUIVisibility() }

        window.navigationBarColor = getThemeColor(R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(R.attr.backgroundLight)
    }

    private fun toggleUIVisibility() {
        // The close button's visibility stands for the overlay state, so a tap while it is VISIBLE
        // hides everything and any other tap shows it.
        setUIVisibility(if (this.findViewById<ImageButton>(R.id.buttonClose).visibility == View.VISIBLE) View.GONE else View.VISIBLE)
    }

    private fun setUIVisibility(visibility: Int) {
        this.findViewById<ImageButton>(R.id.buttonClose).visibility = visibility
        // An empty title or body stays GONE whatever is requested, and the panel background hides
        // only when both are empty; with title "Lunch" and an empty body, the panel and title
        // follow the request while the body stays hidden.
        this.findViewById<TextView>(R.id.textViewTitle).visibility =
            if (this.findViewById<TextView>(R.id.textViewTitle).text.isEmpty()) View.GONE else visibility
        this.findViewById<TextView>(R.id.textViewBody).visibility =
            if (this.findViewById<TextView>(R.id.textViewBody).text.isEmpty()) View.GONE else visibility
        this.findViewById<View>(R.id.viewPanelBackground).visibility =
            if (this.findViewById<TextView>(R.id.textViewTitle).text.isEmpty() && this.findViewById<TextView>(
                    R.id.textViewBody
                ).text.isEmpty()
            ) View.GONE else visibility
    }

    private fun setFullScreenMode() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

    }
}
