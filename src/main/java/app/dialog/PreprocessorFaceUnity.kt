/*
 * Holds a file callback and a ready flag kept visible across threads.
 */
package app.dialog

import java.io.File

class PreprocessorFaceUnity(val callback: (File?) -> Unit) {
    // 标记是否已经被设置了
    @Volatile
    var ready = false
}
