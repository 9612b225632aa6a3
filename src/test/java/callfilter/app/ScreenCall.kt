package callfilter.app

import android.app.Notification
import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The example: screens each number of -Dnumbers=… as an incoming call and prints the answer.
@RunWith(RobolectricTestRunner::class)
class ScreenCall {
    @Test
    fun screenNumbers() {
        val notifications = shadowOf(Calls.app.getSystemService(NotificationManager::class.java))
        var shown = 0
        System.getProperty("numbers", "").split(",").filter { it.isNotBlank() }.forEachIndexed { i, number ->
            if (i > 0) Calls.deliverUpdate()
            val response = Calls.screen(number.trim())
            val answer = if (response.rejectCall) "rejected" else if (response.silenceCall) "silenced" else "allowed"
            println(number.trim() + ": " + answer)
            notifications.allNotifications.drop(shown).forEach {
                println("  notification: " + it.extras.getString(Notification.EXTRA_TITLE) + ": " +
                        it.extras.getCharSequence(Notification.EXTRA_TEXT))
            }
            shown = notifications.allNotifications.size
        }
    }
}
