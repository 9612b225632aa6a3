package callfilter.app.services

import callfilter.app.Calls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {
    @Test
    fun blackListedNumberIsRejectedAndLogged() {
        Calls.list("+74951234567", "Pest", 1)
        val response = Calls.screen("+74951234567")
        assertTrue(response.disallowCall && response.rejectCall)
        assertEquals(listOf("+74951234567;Pest;1;1091;0"), Calls.logged())
    }
}
