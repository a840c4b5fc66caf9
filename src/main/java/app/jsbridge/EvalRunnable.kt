package app.jsbridge

import android.webkit.ValueCallback
import org.json.JSONObject

/** calls [function] of the page with [arg]: one string, or an array of them */
class EvalRunnable(
    private val bridge: JsBridge,
    private val function: String,
    private val arg: Any?,
    private val callback: ValueCallback<String>?,
) : Runnable {
    override fun run() {
        // Each argument is JSON-quoted, e.g. arrayOf("a", "b") becomes f("a","b").
        val args = when (arg) {
            // Null and the empty string both call the function with no argument.
            null, "" -> ""
            is Array<*> -> arg.joinToString(",") { JSONObject.quote(it.toString()) }
            else -> JSONObject.quote(arg.toString())
        }
        bridge.webView.evaluateJavascript("javascript:$function($args)", callback)
    }
}
