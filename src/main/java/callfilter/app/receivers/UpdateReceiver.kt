/*
 * Downloads the offline data off the main thread when the update broadcast arrives, and unpacks it
 * into filesDir. onReceive calls goAsync so the broadcast stays open while a plain thread fetches
 * and unzips the response. The finally block calls finish whether the download succeeds, gets a
 * non-200 reply or throws. register keeps one receiver registered at a time through a companion
 * field shared by all instances. UpdateTimer's repeating alarm sends the action this filter
 * matches.
 */
package callfilter.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import java.io.File
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.Request

// Downloads the offline data (a zip of zzdata/ and dddata/) when the update alarm goes off.
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets the work outlive onReceive's return; the result it gives must be finished
        // once, which the finally below does.
        val pendingResult = goAsync()
        val filesDir = context.applicationContext.filesDir
        Thread {
            try {
                val request = Request.Builder().url("https://lookup.example/int-api/db").build()
                OkHttpClient().newCall(request).execute().use { response ->
                    if (response.code == 200) {
                        // Each entry is written under its own relative name, so zzdata/index.dat
                        // lands at filesDir/zzdata/index.dat. Existing files are overwritten, and
                        // files absent from the zip are left in place.
                        ZipInputStream(response.body!!.byteStream()).use { zip ->
                            var entry = zip.nextEntry
                            while (entry != null) {
                                val file = File(filesDir, entry.name)
                                if (entry.isDirectory) {
                                    file.mkdirs()
                                } else {
                                    // Parent folders are made here because an archive may hold no
                                    // folder entries; the LookupServer zip has none.
                                    file.parentFile?.mkdirs()
                                    // copyTo stops at the end of the current entry, because
                                    // ZipInputStream reads report end-of-stream there.
                                    file.outputStream().use { zip.copyTo(it) }
                                }
                                entry = zip.nextEntry
                            }
                        }
                        Log.d("Callfilter", "Data updated")
                    } else {
                        Log.d("Callfilter", "Update failed: " + response.code)
                    }
                }
            } catch (e: Exception) {
                Log.d("Callfilter", "Update failed: " + e)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    // Registers this receiver for the update action in place of any earlier one.
    fun register(context: Context) {
        // runCatching drops the exception that unregisterReceiver throws when the earlier receiver
        // is no longer registered on this context.
        registered?.let { runCatching { context.unregisterReceiver(it) } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, and the alarm's intent names
            // this package, so it still arrives.
            context.registerReceiver(this, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        else
            context.registerReceiver(this, IntentFilter(ACTION))
        registered = this
    }

    companion object {
        const val ACTION = "callfilter.app.UPDATE"
        private var registered: UpdateReceiver? = null
    }
}
