/*
 * Receiver that reacts to screen-off by starting OnePixelActivity. On screen-on it broadcasts a
 * "finish" action and then brings the home screen to the front. It ignores every other action.
 */
package app.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tech.telbebex.livechat.app.keepalive.OnePixelActivity

class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            val i = Intent(context, OnePixelActivity::class.java)
            // A receiver context has no activity task, so NEW_TASK is required to start an
            // activity from it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        } else if (intent.action == Intent.ACTION_SCREEN_ON) {
            // The broadcast carries only the bare action "finish" and names no target, so any
            // receiver registered for that action gets it.
            context.sendBroadcast(Intent("finish"))
            val homeIntent = Intent(Intent.ACTION_MAIN)
            //如果栈中存在该Activity，则不会创建新的activity放到栈顶，而是将这个activity上面的所有activity销毁
            //如果没有该Activity，则启动
            homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            context.startActivity(homeIntent)
        }
    }
}
