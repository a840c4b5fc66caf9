/*
 * A HandlerThread that starts on construction, so posts to its handler run on its own looper.
 */
package app.worker

import android.os.Handler
import android.os.HandlerThread

internal class WorkerHandlerThread : HandlerThread {
    val handler: Handler

    constructor(name: String?) : super(name) {
        start()
        handler = Handler(looper)
    }
}
