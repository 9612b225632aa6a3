/*
 * Turns a start intent that carries a CALL extra into a high-importance notification, then stops
 * itself at once. Calling startForeground and then stopForeground with DETACH posts the
 * notification and leaves it showing after the service is no longer in the foreground. A type of 1
 * picks the blocked icon and title; any other value, or a missing type, counts as allowed.
 */
package callfilter.app.services

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import callfilter.app.R
import helpers.Notifier

// Shows what was decided about a call (type 1 blocked, 5 allowed) as a notification that stays
// after the service has stopped.
class AlertService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without CALL, only stops the service.
        if (intent?.getStringExtra("CALL") != null) {
            val blocked = intent.getIntExtra("type", 5) == 1
            val who = intent.getStringExtra("who") ?: ""
            val text = intent.getStringExtra("text") ?: ""
            val builder = Notifier.builder(this, CHANNEL, NotificationManager.IMPORTANCE_HIGH)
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
