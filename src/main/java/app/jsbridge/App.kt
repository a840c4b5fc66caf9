/*
 * Value type pairing a package name with a name string.
 */
package app.jsbridge

data class App(val packageName: String, val name: String)
