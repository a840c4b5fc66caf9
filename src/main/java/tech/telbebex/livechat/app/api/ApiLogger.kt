/*
 * Writes API log lines under the "api" tag.
 */
package tech.telbebex.livechat.app.api

import timber.log.Timber

object ApiLogger {
    fun info(message: Any?) = Timber.tag("api").i(message.toString())

    fun debug(message: String) = Timber.tag("api").d(message)
}
