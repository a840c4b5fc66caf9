/*
 * Envelope of every API answer: a code, message, typed data and a protocol tag.
 */
package tech.telbebex.livechat.app.api

class Response<T>(val code: Int = 0, val message: String? = null, val data: T? = null, val protocol: Int = 0) {
    /**
     * Only code 0 counts as success.
     */
    val isSuccess get() = code == 0

    companion object {
        /**
         * Builds a successful answer tagged with protocol, so observers of one result stream can
         * tell the answers apart.
         */
        fun protocol(protocol: Int, data: Any? = null) = Response<Any?>(0, null, data, protocol)
        fun <T> data(data: T) = Response(0, null, data)
        fun <T> error(code: Int = -1, msg: String? = null) = Response<T>(code, msg)
    }
}
