/*
 * Compresses a bitmap to JPEG at quality 70 and returns it as one Base64 line, since NO_WRAP
 * leaves out line breaks.
 */
package uk.valledor.nomify.utilities

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

class ImageUploadProcessor {
    fun base64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }
}
