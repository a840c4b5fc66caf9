/*
 * A shared action that finishes the tracked current activity, if any.
 */
package app.login

import app.util.ActivityTracker

object FinishActivityAction : () -> Unit {
    override fun invoke() {
        ActivityTracker.currentActivity?.finish()
    }
}
