/*
 * Lets dialog code refer to the call view model under another name.
 */
package app.dialog

typealias DialogViewModel = app.call.CallViewModel
