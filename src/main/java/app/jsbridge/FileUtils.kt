/*
 * Sums the sizes of all files under a directory, or empties the directory while keeping the
 * directory itself.
 */
package app.jsbridge

import java.io.File

object FileUtils {
    fun size(file: File?): Long = file?.walkBottomUp()?.filter { it.isFile }?.sumOf { it.length() } ?: 0

    fun delete(file: File?) {
        file?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
