/*
 * Posts auto-cancelling call notices on a default-importance channel, and gives other classes,
 * such as AlertService, a builder tied to a channel. On API 26 and later, builder creates the
 * channel before it is used, because a notice posted to a channel that does not exist is not
 * shown.
 */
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
        val builder = builder(context, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT)
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(phone)
            .setContentText(text)
            .setAutoCancel(true)
        // nextId lives in the companion and grows by one with each notice, so successive notices
        // stack instead of replacing each other. It starts again at 1 in a new process.
        manager.notify(nextId++, builder.build())
    }

    companion object {
        private const val CHANNEL = "calls"
        private var nextId = 1

        // A builder on the given channel, which is created first on API 26+.
        fun builder(context: Context, channel: String, importance: Int): Notification.Builder {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Notification.Builder(context)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(channel, context.getString(R.string.app_name), importance))
            return Notification.Builder(context, channel)
        }
    }
}
