/*
 * Keeps the application context for code that has none; init must run before get.
 */
package app.core.context

import android.content.Context

object AppContextProvider {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun get() = context
}
