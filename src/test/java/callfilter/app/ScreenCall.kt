/*
 * For each comma-separated number in the numbers property, prints whether the screening response
 * rejects, silences or allows the call, followed by the notices that call added. From the second
 * number on, the update alarm is fired first, and shown keeps earlier notices from being printed
 * again.
 */
package callfilter.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The example: screens each number of -Dnumbers=… as an incoming call and prints the answer.
@RunWith(RobolectricTestRunner::class)
class ScreenCall {
    @Test
    fun screenNumbers() {
        var shown = 0
        System.getProperty("numbers", "").split(",").filter { it.isNotBlank() }.forEachIndexed { i, number ->
            if (i > 0) Calls.deliverUpdate()
            val response = Calls.screen(number.trim())
            val answer = if (response.rejectCall) "rejected" else if (response.silenceCall) "silenced" else "allowed"
            println(number.trim() + ": " + answer)
            Calls.notices().drop(shown).forEach { println("  notification: " + it) }
            shown = Calls.notices().size
        }
    }
}
