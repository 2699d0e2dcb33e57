/*
 * Wraps the company endpoint. get fetches the company. put sends a PUT carrying only the fields
 * whose arguments are non-null, with bitmaps as base64 strings. put runs in GlobalScope and
 * returns the Job, so a caller can wait on it or cancel it.
 */
package uk.valledor.nomify.network

import android.graphics.Bitmap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.core.Company
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.utilities.ImageUploadProcessor

class NetworkCompany(core: NetworkCore, path: String): NetworkEndpoint(core, path) {
    fun get(resultHandler: (NetworkResult<Company>) -> Unit) {
        request(
            Company.serializer(),
            resultHandler = resultHandler
        )
    }

    fun put(name: String?, image: Bitmap?, altImage: Bitmap?, resultHandler: (NetworkResult<Company>) -> Unit): Job {
        // Images are encoded inside the coroutine before the request is sent
        return GlobalScope.launch {
            request(
                Company.serializer(),
                null,
                mutableListOf<Pair<String, String>>().also {
                    if (name != null) {
                        it.add("name" to name)
                    }
                    if (image != null) {
                        // Each image gets its own processor, and "logo_two" carries the alternate
                        // image.
                        it.add("logo" to ImageUploadProcessor().base64(image))
                    }
                    if (altImage != null) {
                        it.add("logo_two" to ImageUploadProcessor().base64(altImage))
                    }
                },
                null,
                HTTP.Method.PUT,
                resultHandler = resultHandler
            )
        }
    }
}
