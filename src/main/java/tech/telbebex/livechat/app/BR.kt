/*
 * Data-binding variable ids; 0 stands for every variable.
 */
package tech.telbebex.livechat.app

/** data-binding variable ids */
object BR {
    const val _all = 0
    const val message = 1
    const val gift = 2
    const val viewModel = 3
}
