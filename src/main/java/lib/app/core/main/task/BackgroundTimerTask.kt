package lib.app.core.main.task

import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.app.AppData
import java.util.TimerTask

/** a heartbeat in the API log while the web shell is in the background */
class BackgroundTimerTask : TimerTask() {
    /**
     * Runs on the Timer's thread. userId is null when nobody is signed in.
     */
    override fun run() = ApiLogger.info("userId: ${AppData.userId} background")
}
