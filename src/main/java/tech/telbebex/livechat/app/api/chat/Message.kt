/*
 * A chat message: a protocol tag with a typed body, plus sender and user data set after creation.
 */
package tech.telbebex.livechat.app.api.chat

import tech.telbebex.livechat.app.api.user.User

class Message<T>(val protocol: Int, val body: T) {
    var senderId = ""
    var currentUser: User? = null
    var chatUser: User? = null
}

class SendMessageRequest(val callId: String, val toUserId: String, val content: String)
class GiftRecordMessage(val name: String, val count: Int)
/**
 * An untyped incoming message whose data depends on protocol.
 */
class InMessage(val protocol: Int = 0, val data: Any? = null)
