package callfilter.app.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import callfilter.app.R

// Shows what was decided about a call (type 1 blocked, 5 allowed) as a notification that stays
// after the service has stopped.
class AlertService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getStringExtra("CALL") != null) {
            val blocked = intent.getIntExtra("type", 5) == 1
            val who = intent.getStringExtra("who") ?: ""
            val text = intent.getStringExtra("text") ?: ""
            val builder = if (Build.VERSION.SDK_INT >= 26) {
                val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
                )
                Notification.Builder(this, CHANNEL)
            } else {
                Notification.Builder(this)
            }
            builder.setSmallIcon(if (blocked) android.R.drawable.ic_delete else android.R.drawable.sym_call_incoming)
                .setContentTitle(getString(if (blocked) R.string.sAlertBlocked else R.string.sAlertAllowed))
                .setContentText(if (who != "") text + ", " + who else text)
            startForeground(ID, builder.build())
            stopForeground(STOP_FOREGROUND_DETACH)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "alerts"
        private const val ID = 1767
    }
}
