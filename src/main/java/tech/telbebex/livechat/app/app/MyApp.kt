/*
 * Application entry that prepares process-wide services before any activity starts.
 */
package tech.telbebex.livechat.app.app

import android.app.Application
import android.content.SharedPreferences
import app.core.context.AppContextProvider
import app.login.AlbumImageLoader
import app.util.ActivityTracker
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import timber.log.Timber
import java.util.Timer

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first, since AppContextProvider.get and prefs() depend on it.
        AppContextProvider.init(this)
        // Lets ActivityTracker follow activities, so currentActivity is known.
        registerActivityLifecycleCallbacks(ActivityTracker)
        // Plants the debug tree only when none is planted yet.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        Album.initialize(AlbumConfig.newBuilder(this).setAlbumLoader(AlbumImageLoader()).build())
    }

    companion object {
        /** runs BackgroundTimerTask while the web shell is in the background */
        var timer: Timer? = null

        /**
         * Private preferences file "app" holding settings such as beautySetting.
         */
        fun prefs(): SharedPreferences = AppContextProvider.get().getSharedPreferences("app", 0)
    }
}
