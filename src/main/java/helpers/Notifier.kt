package helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import callfilter.app.R

// Posts a notification about a call: the phone as title, the text below it.
class Notifier(private val context: Context) {
    fun show(phone: String, text: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
            Notification.Builder(context, CHANNEL)
        } else {
            Notification.Builder(context)
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(phone)
            .setContentText(text)
            .setAutoCancel(true)
        manager.notify(nextId++, builder.build())
    }

    companion object {
        private const val CHANNEL = "calls"
        private var nextId = 1
    }
}
