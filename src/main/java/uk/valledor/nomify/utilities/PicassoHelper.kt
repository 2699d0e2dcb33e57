/*
 * Loads remote images with Picasso, either straight into an ImageView or as a Bitmap passed to a
 * callback. The Avatar overloads only unwrap the url and defer to the url overloads. The url
 * overloads handle a missing image by showing the placeholder or by reporting null.
 */
package uk.valledor.nomify.utilities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import uk.valledor.nomify.R
import uk.valledor.nomify.models.core.Avatar

object PicassoHelper {

    fun load(avatar: Avatar?, imageView: ImageView, placeholder: Int = R.drawable.profile_placeholder) {

       when (avatar) {
            null -> imageView.setImageResource(placeholder)
            else -> load(avatar.url, imageView, placeholder)
        }
    }

    fun load(url: String?, imageView: ImageView, placeholder: Int? = R.drawable.profile_placeholder) {
        when {
            !url.isNullOrEmpty() -> {
                Picasso.get().load(url).apply {
                    placeholder?.let { placeholder(it) }
                }.into(imageView)
            }
            // With an empty url and a null placeholder neither branch runs, so the view keeps
            // whatever image it already shows.
            placeholder != null -> imageView.setImageResource(placeholder)
        }
    }

    fun load(avatar: Avatar?, completion: (Bitmap?) -> Unit) {
        when (avatar) {
            null -> completion(null)
            else -> load(avatar.url) {
                completion(it)
            }
        }
    }

    fun load(url: String?, completion: (Bitmap?) -> Unit) {
        if (!url.isNullOrEmpty()) {
            // The completion runs once, with the bitmap, or with null on failure; onPrepareLoad is
            // empty, so nothing signals the start.
            Picasso.get().load(url).into(object: Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    completion(bitmap)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) = completion(null)
            })
        } else {
            completion(null)
        }
    }

}
