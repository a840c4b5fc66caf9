/*
 * Asks for a set of runtime permissions and reports all-granted or denied. The caller configures
 * it with the setters and then calls request once.
 */
package app.util

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions

class PermissionRequest(private val activity: ComponentActivity) {
    private var rationale = ""
    private var permissions = listOf<String>()
    private var onGranted: (List<String>) -> Unit = {}
    private var onDenied: () -> Unit = {}

    fun setRationale(rationale: String) {
        this.rationale = rationale
    }

    fun setPermissions(permissions: List<String>) {
        this.permissions = permissions
    }

    fun setOnGranted(onGranted: (List<String>) -> Unit) {
        this.onGranted = onGranted
    }

    fun setOnDenied(onDenied: () -> Unit) {
        this.onDenied = onDenied
    }

    fun request() {
        // The rationale is only a toast shown before the system dialog when any permission needs
        // it; it does not wait for the user.
        if (permissions.any { activity.shouldShowRequestPermissionRationale(it) }) ToastUtils.show(rationale)
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        // Each call registers under a fresh key, so overlapping requests do not clash. The
        // callback unregisters itself, which is why launcher is lateinit.
        launcher = activity.activityResultRegistry.register("permission-${System.nanoTime()}", RequestMultiplePermissions()) {
            launcher.unregister()
            // onGranted runs only when every answer is true. An empty permission list gives an
            // empty map, and all() of nothing is true, so onGranted gets an empty list.
            if (it.values.all { granted -> granted }) onGranted(it.keys.toList()) else onDenied()
        }
        launcher.launch(permissions.toTypedArray())
    }
}
