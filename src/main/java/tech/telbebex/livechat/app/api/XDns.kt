/*
 * Wraps the system resolver with a timeout.
 */
package tech.telbebex.livechat.app.api

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** System DNS that gives up after [timeout] seconds */
class XDns(private val timeout: Long) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Each lookup runs on its own thread, so only the caller's wait is bounded; on timeout
        // that thread runs on until the system returns.
        val task = FutureTask { Dns.SYSTEM.lookup(hostname) }
        Thread(task).start()
        return try {
            task.get(timeout, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Timeouts and lookup errors, the latter unwrapped from their cause, both surface as
            // UnknownHostException.
            throw UnknownHostException("$hostname: ${e.cause ?: e}")
        }
    }
}
