/*
 * Drives the real ScreeningService under Robolectric and reads back its effects, for the tests and
 * the ScreenCall example. screen builds call details, calls onScreenCall and returns the response
 * the service passed to respondToCall. The other helpers write settings, lists and data files
 * beforehand, and read notices and CallLog rows afterwards, all on the same application.
 */
package callfilter.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import callfilter.app.receivers.UpdateReceiver
import callfilter.app.services.ScreeningService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowBroadcastPendingResult
import storage.CallLogDatabase

// Does the telecom system's part for tests and the example: hands a call to the real service.
object Calls {
    val app get() = RuntimeEnvironment.getApplication()

    fun screen(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): CallResponse {
        val service = Robolectric.setupService(ScreeningService::class.java)
        val details = CallDetailsBuilder.newBuilder()
            .setHandle(number?.let { Uri.parse("tel:$it") })
            .setCallDirection(direction)
            .build()
        service.onScreenCall(details)
        // A null number gives a null handle, as for a hidden caller. lastRespondToCallInput is an
        // Optional, so get fails the test when the service did not respond.
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    // Fires the update alarm that the service scheduled and waits for the download to end.
    fun deliverUpdate() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Only the next scheduled alarm is fired. Its broadcast is queued on the main looper,
        // which idle runs, so UpdateReceiver starts its download thread.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        // Blocks on the pending result of each registered UpdateReceiver, which completes when the
        // download thread calls finish.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<UpdateReceiver>()
            .forEach { receiver ->
                Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get()
            }
    }

    fun settings(vararg values: Pair<String, Any>) {
        val editor = app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
        // A Long goes in with putLong, and any other value must be a Boolean; the cast throws for
        // anything else, such as an Int.
        for ((key, value) in values) if (value is Long) editor.putLong(key, value) else editor.putBoolean(key, value as Boolean)
        editor.commit()
    }

    // Writes an offline data file under filesDir, as the update would.
    fun data(path: String, text: String) {
        File(app.filesDir, path).apply { parentFile!!.mkdirs() }.writeText(text)
    }

    fun notices(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) + ": " + it.extras.getCharSequence(Notification.EXTRA_TEXT) }

    fun list(phone: String, name: String, status: Int) {
        CallLogDatabase(app).writableDatabase.insert("Lists", null, ContentValues().apply {
            put("phone", phone)
            put("name", name)
            put("status", status)
        })
    }

    fun logged(): List<String> {
        val db = CallLogDatabase(app).readableDatabase
        val cur = db.rawQuery("SELECT phone, name, type, type_data, recent FROM CallLog", null)
        val rows = ArrayList<String>()
        // Each row becomes its five columns joined by ';', the last one being the recent flag.
        while (cur.moveToNext()) rows.add((0..4).joinToString(";") { cur.getString(it) })
        cur.close()
        return rows
    }
}
