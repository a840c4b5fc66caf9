/*
 * Its initializer runs once, on first access to the object. It creates thread-local objects whose
 * initialValue gives each calling thread its own SimpleDateFormat: one for date and time to the
 * second, and one for the date only.
 */
package app.date

import java.text.SimpleDateFormat

object DateFormats {
    init {
        ThreadLocal<Any?>()
        object : ThreadLocal<SimpleDateFormat?>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            }
        }
        object : ThreadLocal<SimpleDateFormat?>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("yyyy-MM-dd")
            }
        }
    }
}
