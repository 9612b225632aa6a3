/*
 * Removes the zzdata and dddata folders and all their contents from filesDir; a folder that does
 * not exist raises no error.
 */
package helpers

import android.content.Context
import java.io.File

// Deletes the downloaded offline data.
class CacheCleaner(private val context: Context) {
    fun clean() {
        File(context.filesDir, "zzdata").deleteRecursively()
        File(context.filesDir, "dddata").deleteRecursively()
    }
}
