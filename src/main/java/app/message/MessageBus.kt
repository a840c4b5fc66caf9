package app.message

import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.chat.InMessage

/** hands the page's websocket messages to the open call screens */
object MessageBus {
    val listeners = mutableListOf<(Response<Any?>) -> Unit>()

    /**
     * Iterates a copy so listeners may remove themselves during dispatch.
     */
    fun dispatch(message: InMessage) = listeners.toList().forEach { it(Response.protocol(message.protocol, message.data)) }
}
