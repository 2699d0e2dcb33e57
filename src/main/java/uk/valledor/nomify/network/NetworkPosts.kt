/*
 * Sends post requests for one endpoint, passing each caller's result handler, which runs with a
 * NetworkResult receiver, on to the request method. Creating and updating run in GlobalScope
 * coroutines and return their Job; the other calls return nothing. Creating sends one JSON string,
 * while updating sends a list of name and value pairs. Both send flags as 1 or 0, lowercase the
 * action name and base64-encode any chosen image through ImageUploadProcessor.
 */
package uk.valledor.nomify.network

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.models.feed.UserAction
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.utilities.ImageUploadProcessor

class NetworkPosts(core: NetworkCore, path: String) : NetworkEndpoint(core, path) {

    fun getActionedUsers(postId: String, resultHandler: NetworkResult<List<UserAction>>.() -> Unit) {
        // The path is the post id plus "useractions", and the reply is decoded as a list of
        // UserAction.
        request<List<UserAction>>(ListSerializer(UserAction.serializer()), "$postId/useractions", resultHandler = resultHandler)
    }

    fun post(post: Post, resultHandler: NetworkResult<Post>.() -> Unit): Job = GlobalScope.launch {
        // Request body for creating a post; every field is always written, including nulls.
        @Serializable
        data class Param(
            val title: String,
            val body: String,
            @SerialName("is_published") val published: Int,
            @SerialName("is_priority") val priority: Int,
            @SerialName("author_is_company") val isCompany: Int,
            var image: String?,
            var departments: List<String>?,
            var users: List<String>?,
            var action: String?
        )

        // is_published is always 1 and flags become 1 or 0; image, departments and users stay null
        // when the post has nothing to upload, and departments and users carry only ids.
        val param = Param(
            title = post.title,
            body = post.body,
            published = 1,
            priority = if (post.isPriority) 1 else 0,
            isCompany = if (post.isFromCompany) 1 else 0,
            image = post.uploadingImage?.let { ImageUploadProcessor().base64(it) },
            departments = post.uploadingDepartments?.map { it.id },
            users = post.uploadingUsers?.map { it.id },
            action = post.action?.toString()?.lowercase()
        )

        val json = Json.encodeToString(Param.serializer(), param)
        // No sub-path argument is given here, unlike the other calls, which pass the post id.
        request(Post.serializer(), jsonBody = json, method = HTTP.Method.POST, resultHandler = resultHandler)
    }

    fun put(post: Post, resultHandler: NetworkResult<Post>.() -> Unit): Job = GlobalScope.launch {
        // The image is only sent when the post has none yet or a new one was chosen.
        val imageChanged = post.image == null || post.uploadingImage != null
        // The list is mutable because image and action pairs may be appended below.
        val bodyParams = mutableListOf(
            Pair("title", post.title),
            Pair("body", post.body),
            Pair("is_published", 1),
            Pair("is_priority", if (post.isPriority) 1 else 0),
            Pair("author_is_company", if (post.isFromCompany) 1 else 0))

        // For a post with an image and no new upload, no image pair is sent; with no image and no
        // upload, the image is sent as an empty string.
        if (imageChanged) {
            val uploadingImage = post.uploadingImage
            if (uploadingImage != null) {
                val encodedImage = ImageUploadProcessor().base64(uploadingImage)
                bodyParams.add(Pair("image", encodedImage))
            } else bodyParams.add(Pair("image", ""))
        }

        // Unlike creation, a null action adds no pair at all.
        post.action?.let { action ->
            bodyParams.add(Pair("action", action.toString().lowercase()))
        }

        request(Post.serializer(), post.id, bodyParams, method = HTTP.Method.PUT, resultHandler = resultHandler)
    }

    fun putAction(id: String, isComplete: Boolean, resultHandler: NetworkResult<Boolean>.() -> Unit) {
        // For id "7" and true, the path becomes "7/actioncomplete".
        val subPath = if (isComplete) "actioncomplete" else "actionincomplete"
        request(Boolean.serializer(), "$id/$subPath", method = HTTP.Method.PUT, resultHandler = resultHandler)
    }

    fun delete(id: String, resultHandler: NetworkResult<Boolean>.() -> Unit) {
        request(Boolean.serializer(), id, method = HTTP.Method.DELETE, resultHandler = resultHandler)
    }
}
