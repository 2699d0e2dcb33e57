/*
 * Talks to a documents endpoint: it lists published documents through an in-memory cache,
 * downloads a document's file to local storage, uploads a stream as Base64 text, and makes attach,
 * process and delete calls. Listing and the small calls go through the inherited request helper,
 * which hands a parsed NetworkResult to the completion callback. Download and upload first fetch a
 * user token and then build Fuel requests with a bearer header. Only get fills the cache, and only
 * get reads it.
 */
package uk.valledor.nomify.network

import android.content.Context
import android.util.Base64
import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.core.requests.DownloadRequest
import com.github.kittinunf.result.Result
import java.io.File
import java.io.InputStream
import java.net.URISyntaxException
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.corenetwork.TokenType
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.utilities.BaseDocumentManager
import uk.valledor.nomify.utilities.DocumentManager

class NetworkDocuments(core: NetworkCore, path: String) :
    NetworkEndpoint(core, path) {

    val cache = NetworkCache<Document>()

    fun get(forceRefresh: Boolean, completion: (NetworkResult<List<Document>>) -> Unit) {

        // Cached items are served only when the caller does not force a refresh and the cache is
        // non-empty, so an empty cache always leads to a request.
        if (!forceRefresh && !cache.isEmpty()) {
            completion(NetworkResult(cache.items, null))

        } else {
            // The query asks the server for is_published=true only.
            val params = listOf("is_published" to true)

            // Every fetched result, failures included, is passed to cache.set before the caller
            // receives it.
            this.request(
                ListSerializer(Document.serializer()),
                params = params,
                resultHandler = {
                    cache.set(it)
                    completion(it)
                }
            )
        }
    }

    fun download(document: Document, context: Context, progress: (Float) -> Unit, completion: (NetworkResult<File>) -> Unit) {

        // A document with no file URL fails at once, before any token is requested.
        val url = document.file
        if (url == null) {
            completion(NetworkResult(null, "No file URL present"))
            return
        }

        this.core.tokenManager.getToken(TokenType.USER) { token ->
            if (token == null) {
                completion(NetworkResult(null, "Cannot get access token"))
            } else {

                // The destination path comes from the document id and extension, and the same File
                // is returned to the caller on success.
                val destination = DocumentManager.generateFile(document.id, document.ext, context)

                var req: DownloadRequest? = null

                // A malformed URL throws URISyntaxException. The caller then gets an error, req
                // stays null, and the block below is skipped.
                try {
                    req = Fuel.download(url)
                } catch (e: URISyntaxException) {
                    completion(NetworkResult(null, "Cannot download file"))
                }

                req?.also {
                    it.headers["Authorization"] = "Bearer ${token.accessToken}"
                    it.fileDestination { _, _ -> destination }
                    // Progress is bytes read over total bytes, so 512 of 2048 reports 0.25.
                    // Because this is float division, a total of zero yields NaN or Infinity
                    // rather than an exception.
                    it.responseProgress { readBytes, totalBytes ->
                        val progressFloat = readBytes.toFloat() / totalBytes.toFloat()
                        progress(progressFloat)
                    }
                    it.response { _, response, result ->
                        Log.i("@NetworkDocuments", "doc download response: $response, $result")

                        // Success is judged by HTTP status alone, and the result body is only
                        // logged.
                        if (response.isSuccessful) {
                            completion(NetworkResult(destination, null))
                        } else {
                            completion(NetworkResult(null, "Cannot download file"))
                        }
                    }
                }
            }
        }
    }

    fun upload(stream: InputStream, name: String, type: BaseDocumentManager.UploadType, progress: (Float) -> Unit, completion: (NetworkResult<Document>) -> Unit): Job {

        // The work runs in GlobalScope, so the returned Job is the caller's only handle for
        // cancelling it.
        val job = GlobalScope.launch {

            // DOCUMENT uploads go to stream/<generated name>. Every other type goes to
            // stream/<lowercased type name>.json, so a constant named FOO would give
            // stream/foo.json.
            val endpoint = if (type == BaseDocumentManager.UploadType.DOCUMENT) {
                val docName = DocumentManager.generateFileNameForUrl(name)
                "${core.delegate.baseUrl}$basePath/stream/$docName"
            } else {
                "${core.delegate.baseUrl}$basePath/stream/${type.toString().lowercase(Locale.getDefault())}.json"
            }

            this@NetworkDocuments.core.tokenManager.getToken(TokenType.USER) { token ->

                if (token == null) {
                    completion(NetworkResult(null, "Cannot get access token"))
                } else {

                    val request = Fuel.post(endpoint)
                    request.headers["Authorization"] = "Bearer ${token.accessToken}"

                    // Zero progress is reported before the whole stream is read into memory and
                    // Base64-encoded as one string.
                    progress(0.0F)

                    val docString:String = Base64.encodeToString(stream.readBytes(),Base64.DEFAULT)
                    // The stream is closed on this branch only, after it has been read in full.
                    stream.close()

                    request.body(docString)
                    request.requestProgress { readBytes, totalBytes ->
                        val progressFloat = readBytes.toFloat() / totalBytes.toFloat()
                        progress(progressFloat)
                    }

                    request.responseString { req, response, result ->

                        // Only method and URL are logged; the request's headers carry the bearer token
                        Log.i("NetworkDocuments", "doc upload request: ${req.method} ${req.url}")
                        Log.i("@NetworkDocuments", "doc upload response: $response, $result")


                        // A failed request reports the exception's text, while a successful one
                        // has its body parsed as a single Document by NetworkParser.
                        if (result is Result.Failure) {
                            completion(NetworkResult(null, result.getException().toString()))
                        } else if (result is Result.Success) {
                            val json = result.get()
                            val parsed = NetworkParser.intelligentParse(Document.serializer(), json)
                            completion(parsed)
                        }
                    }
                }
            }
        }

        return job
    }

    fun postAttach(resourceId: String, documentIds: List<String>, completion: (NetworkResult<Boolean>) -> Unit) {
        // The list of ids is passed as one parameter next to resource_id, and the request helper
        // decides how it is encoded.
        val params = listOf("resource_id" to resourceId, "document_ids" to documentIds)
        this.request(Boolean.serializer(), "resource", params = params, method = HTTP.Method.POST, resultHandler = completion)
    }

    fun putProcess(documentId: String, completion: (NetworkResult<Boolean>) -> Unit) {
        this.request(Boolean.serializer(), "$documentId/process", method = HTTP.Method.PUT, resultHandler = completion)
    }

    fun delete(documentId: String, resourceId: String?, completion: (NetworkResult<Boolean>) -> Unit) {
        var path = documentId
        // With a resource id the path becomes, for example, "d1/resource/r9"; without one, the
        // DELETE targets just the document id.
        if (resourceId != null) path += "/resource/$resourceId"
        this.request(Boolean.serializer(), path, method = HTTP.Method.DELETE, resultHandler = completion)
    }
}
