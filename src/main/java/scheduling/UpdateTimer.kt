/*
 * Schedules, and checks for, the repeating alarm that broadcasts UpdateReceiver's action to this
 * package. Both methods build the same PendingIntent, so isScheduled finds the one that schedule
 * registered.
 */
package scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import callfilter.app.receivers.UpdateReceiver

// The repeating alarm that makes UpdateReceiver download the offline data.
object UpdateTimer {
    private fun pendingIntent(context: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context, 0, Intent(UpdateReceiver.ACTION).setPackage(context.packageName),
            flags or PendingIntent.FLAG_IMMUTABLE
        )

    fun isScheduled(context: Context): Boolean =
        pendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null

    fun schedule(context: Context, intervalMs: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first alarm fires one interval from now on the elapsed clock, which does not wake
        // the device; an intervalMs of 3600000 means once an hour. Passing the same PendingIntent
        // again replaces the earlier alarm.
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMs, intervalMs,
            pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)!!
        )
    }
}
