/*
 * Posts a form of phone, timestamp and the stored Security key from a background thread while the
 * job stays running. onStartJob returns true so the system waits for jobFinished, which asks for a
 * reschedule unless the reply was 200.
 */
package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.util.Log
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

// Reports a blocked call (extras "phone" and "timestamp") to the server; a failed report is retried.
class BlockNotifierService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val extras = params.extras
        // When no key is stored, the report is still sent, with an empty id.
        val keyId = applicationContext.getSharedPreferences("Security", Context.MODE_PRIVATE)
            .getString("key", "") ?: ""
        val body = FormBody.Builder()
            .add("phone", extras.getString("phone") ?: "")
            .add("timestamp", extras.getInt("timestamp").toString())
            .add("id", keyId)
            .build()
        Thread {
            var sent = false
            try {
                val request = Request.Builder().url("https://lookup.example/int-api/block").post(body).build()
                OkHttpClient().newCall(request).execute().use { response -> sent = response.code == 200 }
            } catch (e: Exception) {
                Log.d("Callfilter", "Block report failed: " + e)
            }
            jobFinished(params, !sent)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks the scheduler to run the job again when it is stopped before
        // finishing.
        return true
    }
}
