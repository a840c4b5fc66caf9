/*
 * True for text that is null, empty or whitespace only.
 */
package app.live.chat.main.util

object InputUtils {
    fun isBlank(text: String?) = text.isNullOrBlank()
}
