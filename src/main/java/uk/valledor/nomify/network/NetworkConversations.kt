/*
 * Reads conversations, posts messages to them and deletes messages. Each call addresses its target
 * through sub-paths built from conversation and message ids, and passes the reply type's
 * serializer to the inherited request call.
 */
package uk.valledor.nomify.network

import kotlinx.serialization.builtins.serializer
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.core.Conversation
import uk.valledor.nomify.models.internal.NetworkResult

class NetworkConversations(core: NetworkCore, path: String): NetworkEndpoint(core, path)
{

	fun get(conversationId: String, resultHandler: (NetworkResult<Conversation>) -> Unit) {
		return request(Conversation.serializer(), path = conversationId, resultHandler = resultHandler)
	}

	/**
	 * With a conversationId, the message is appended through <conversationId>/message. Without
	 * one, a new conversation is started on the base path and tied to resourceId, which is
	 * otherwise ignored.
	 */
	fun post(text: String, resourceId: String, conversationId: String?, resultHandler: (NetworkResult<Conversation>) -> Unit): Unit {
		val parameters = mutableListOf<Pair<String, String>>()

		parameters.add("message" to text)

		if(conversationId != null) {
			return request(Conversation.serializer(), params = parameters, method = HTTP.Method.POST, path = "$conversationId/message", resultHandler = resultHandler)
		} else {
			parameters.add("resource_id" to resourceId)
			return request(Conversation.serializer(), params = parameters, method = HTTP.Method.POST, resultHandler = resultHandler)
		}
	}

	/**
	 * Both ids are needed because a message is addressed only as
	 * <conversationId>/message/<commentId>.
	 */
	fun delete(commentId: String, conversationId: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
		return request(Boolean.serializer(), method = HTTP.Method.DELETE, path = "$conversationId/message/$commentId", resultHandler = resultHandler)
	}
}
