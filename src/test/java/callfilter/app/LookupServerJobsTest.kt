/*
 * Runs the tests that need the server against a LookupServer process started from its source file,
 * with the JVM's trust store serving as its key store. startServer waits for the server's first
 * output line, so no request is sent before the server listens. After each test, stopServer kills
 * the process. The online test stops the server midway to show that the cached answer still
 * rejects the call.
 */
package callfilter.app

import android.app.job.JobParameters
import android.app.job.JobScheduler
import callfilter.app.services.BlockNotifierService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.CallsCacheDatabase

// The jobs that talk to https://lookup.example, with the stand-in in stubs/lookup running.
@RunWith(RobolectricTestRunner::class)
class LookupServerJobsTest {
    private var server: Process? = null

    private fun startServer() {
        server = ProcessBuilder(
            "java", "stubs/lookup/LookupServer.java", "stubs/lookup/data",
            System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword")
        ).redirectErrorStream(true).start()
        val line = server!!.inputStream.bufferedReader().readLine()
        // The line is also the failure message, so a Java error printed in its place shows in the
        // report.
        assertTrue(line, line.startsWith("Lookup stand-in"))
    }

    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor()
    }

    @Test
    fun onlineAnswerRejectsAndIsCachedForOfflineUse() {
        startServer()
        Calls.settings("isSubscribed" to true)
        assertTrue(Calls.screen("+74950001111").rejectCall)
        val cur = CallsCacheDatabase(Calls.app).readableDatabase
            .rawQuery("SELECT type, type_data FROM CallsCache WHERE phone = ?", arrayOf("+74950001111"))
        assertTrue(cur.moveToFirst())
        assertEquals("1 193", cur.getString(0) + " " + cur.getString(1))
        cur.close()

        stopServer()
        assertTrue(Calls.screen("+74950001111").rejectCall)
    }

    @Test
    fun blockedCallIsReportedByTheJob() {
        startServer()
        Calls.settings("isSubscribed" to true)
        Calls.screen("+74950001111")
        val job = Calls.app.getSystemService(JobScheduler::class.java)!!.getPendingJob(1766)!!
        val service = Robolectric.setupService(BlockNotifierService::class.java)
        // The job is run by hand with the extras of the pending job; the remaining JobParameters
        // arguments are null or false.
        service.onStartJob(JobParameters(null, null, 1766, job.extras, null, null, 0, false, false, false, null, null, null))
        val deadline = System.currentTimeMillis() + 10000
        // onStartJob returns before the report is sent, so the test polls every 50 ms for up to 10
        // seconds.
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
        // No reschedule means the reply was 200. The report line holds the phone without '+', the
        // timestamp and an empty id, since no Security key was stored.
        assertEquals("74950001111;" + job.extras.getInt("timestamp") + ";",
            File("stubs/lookup/data/reports.txt").readLines().last())
    }

    @Test
    fun updateAlarmDownloadsDataThatRejectsOffline() {
        startServer()
        // Before the update, no offline file lists the number; after deliverUpdate unpacks the
        // server's data, it is rejected.
        assertFalse(Calls.screen("+74958881234").rejectCall)
        Calls.deliverUpdate()
        assertTrue(File(Calls.app.filesDir, "zzdata/index.dat").exists())
        assertTrue(Calls.screen("+74958881234").rejectCall)
    }
}
