package tech.telbebex.livechat.app.keepalive

import android.app.Service
import android.content.Intent

/** started services that keep the process alive; the system restarts them */
open class WhiteService : Service() {
    /**
     * START_STICKY asks the system to recreate the service after the process is killed. The intent
     * is null on that restart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /**
     * Returning null means these services cannot be bound.
     */
    override fun onBind(intent: Intent?) = null
}

class GrayService : WhiteService()
