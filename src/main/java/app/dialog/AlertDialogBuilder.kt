/*
 * Adds button setters that take a plain no-argument lambda instead of a click listener, with
 * Chinese default labels for confirm and cancel.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context

class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    fun setPositiveButton(text: String = "确定", onClick: () -> Unit): AlertDialog.Builder =
        setPositiveButton(text) { _, _ -> onClick() }

    fun setNegativeButton(text: String = "取消", onClick: () -> Unit): AlertDialog.Builder =
        setNegativeButton(text) { _, _ -> onClick() }
}
