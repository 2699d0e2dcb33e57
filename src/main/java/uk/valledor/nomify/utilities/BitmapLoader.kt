/*
 * Loads a bitmap from a content Uri at full size, then reads the EXIF orientation from a second
 * stream and returns a copy turned upright. Normal or unrecognised orientations return the decoded
 * bitmap unchanged.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface

object BitmapLoader {

    fun from(uri: Uri, context: Context): Bitmap? {
        // decode bitmap at original size
        val input = context.contentResolver?.openInputStream(uri) ?: return null
        val bitmap: Bitmap = BitmapFactory.decodeStream(input) ?: return null
        input.close()

        // rotate if necessary
        return context.contentResolver?.openInputStream(uri)?.let { stream ->
            val exif = ExifInterface(stream)

            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
            stream.close()

            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> return bitmap
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90F)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180F)
                // A -90 degree turn is the same as a 270 degree clockwise turn.
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90F)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1F, 1F)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    // A vertical flip is built as a half turn followed by a horizontal mirror.
                    matrix.setRotate(180F)
                    matrix.postScale(-1F, 1F)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90F)
                    matrix.postScale(-1F, 1F)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90F)
                    matrix.postScale(-1F, 1F)
                }
                else -> return bitmap
            }

            // The source is recycled only after a transformed copy exists; if memory runs out, the
            // untransformed bitmap is returned.
            try {
                val result = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.width, bitmap.height, matrix, true)
                bitmap.recycle()
                return@let result
            } catch (exception: OutOfMemoryError) {
                return@let bitmap
            }
        }
    }
}
