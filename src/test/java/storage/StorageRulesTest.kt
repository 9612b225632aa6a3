/*
 * Checks the two storage lookups on their own: DatabaseSearch against an in-memory file, and
 * NumberChecker against rows written to the Lists table. A number that is only a prefix of a
 * listed one is not found. A mask counts only when masks are enabled, and an exact entry wins over
 * it.
 */
package storage

import callfilter.app.Calls
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    @Test
    fun databaseSearchFindsStatusAndCategory() {
        val file = "74951234567;1;3\n74997654321;2;7\n"
        assertEquals("27", DatabaseSearch("74997654321", file.byteInputStream(), "db749.zdata").search())
        assertEquals("0", DatabaseSearch("7499765432", file.byteInputStream(), "db749.zdata").search())
    }

    @Test
    fun numberCheckerMatchesMasksOnlyWhenAsked() {
        Calls.list("+7495*", "Moscow", 1)
        Calls.list("+74951234567", "Friend", 5)
        val checker = NumberChecker(Calls.app)
        assertEquals(Pair(1, "Moscow"), checker.check(Calls.app, "+74957654321", true))
        assertEquals(Pair(0, ""), checker.check(Calls.app, "+74957654321", false))
        assertEquals(Pair(5, "Friend"), checker.check(Calls.app, "+74951234567", true))
    }
}
