/*
 * Single-method callback that takes any value and can be written as a Kotlin lambda.
 */
package app.util.callback

fun interface ValueListener {
    fun accept(o: Any?)
}
