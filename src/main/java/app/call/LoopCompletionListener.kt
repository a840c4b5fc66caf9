/*
 * Restarts a finished player immediately and switches it to looping, so further playback repeats
 * on its own.
 */
package app.call

import android.media.MediaPlayer

object LoopCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        mp.start()
        mp.isLooping = true
    }
}
