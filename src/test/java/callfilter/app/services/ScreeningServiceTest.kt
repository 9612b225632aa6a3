/*
 * Checks ScreeningService's decisions through Calls.screen against lists, settings, contacts,
 * offline data files and the call cache. It also checks what the service records: CallLog rows,
 * the blockCounter in the Main preferences, notices, and AlertService starts.
 */
package callfilter.app.services

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.telecom.Call
import callfilter.app.Calls
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.CallsCacheDatabase

@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {
    private fun blockCounter() = Calls.app.getSharedPreferences("Main", Context.MODE_PRIVATE).getInt("blockCounter", 0)

    /**
     * nextStartedService removes the intent it returns, so each call sees only the starts made
     * since the previous call; null means there were none.
     */
    private fun alertText() = shadowOf(Calls.app).nextStartedService?.getStringExtra("text")

    // The contacts provider, with one contact.
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        // A query whose last path segment is +74951112233 gets one row, so only that number counts
        // as a contact; every other number gets an empty cursor.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id")).apply { if (uri.lastPathSegment == "+74951112233") addRow(arrayOf(1)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun listedNumbersAreDecidedAndLoggedWithTheirName() {
        Calls.list("+74951234567", "Pest", 1)
        Calls.list("+74997654321", "Friend", 5)
        val response = Calls.screen("+74951234567")
        assertTrue(response.disallowCall && response.rejectCall)
        assertFalse(Calls.screen("+74997654321").disallowCall)
        assertEquals(listOf("+74951234567;Pest;1;1091;0", "+74997654321;Friend;5;5091;0"), Calls.logged())
    }

    @Test
    fun hiddenNumberIsBlockedOnlyWhenSet() {
        assertFalse(Calls.screen(null).disallowCall)
        Calls.settings("blockHiddenSet" to true)
        assertTrue(Calls.screen(null).rejectCall)
    }

    @Test
    fun contactsDecideBeforeTheData() {
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        shadowOf(Calls.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Calls.data("dddata/db749.zdata", "74951112233;1;2\n")
        Calls.settings("expectContacts" to true)
        // With expectContacts set, a number that is not a contact is rejected although no data
        // file lists it, and the block is counted.
        assertTrue(Calls.screen("+74997654321").rejectCall)
        assertEquals(1, blockCounter())
        // The contact is allowed although db749.zdata lists it.
        assertFalse(Calls.screen("+74951112233").disallowCall)

        Calls.settings("expectContacts" to false, "ignoreContacts" to true)
        assertFalse(Calls.screen("+74951112233").disallowCall)
        // With ignoreContacts set, the number is still allowed, and its row is logged with type 6
        // and an empty name.
        assertEquals("+74951112233;;6;6091;0", Calls.logged().last())
    }

    @Test
    fun offlineDataDecides() {
        Calls.data("dddata/db749.zdata", "74993334444;1;2\n")
        Calls.data("zzdata/db7495.zdata", "74958881234;2;1\n")
        Calls.data("zzdata/db749588.zdata", "74958881234;1;5\n")
        Calls.data("zzdata/index.dat", "db749.zdata\n")
        val cache = CallsCacheDatabase(Calls.app)
        cache.ensureCreated()
        cache.writableDatabase.insert("CallsCache", null, ContentValues().apply {
            put("phone", "+74957770000")
            put("timestamp", 1)
            put("type", "1")
            put("type_data", "193")
        })
        assertTrue(Calls.screen("+74993334444").rejectCall)
        // +74958881234 appears in two zzdata files with different values and is rejected;
        // +74957770000 is found only through the CallsCache row.
        assertTrue(Calls.screen("+74958881234").rejectCall)
        assertTrue(Calls.screen("+74957770000").rejectCall)
        // No db7496…, so the 3-digit name is tried: missing, but in the index.
        assertFalse(Calls.screen("+74961234567").disallowCall)
        // After these calls, neither data folder may remain under filesDir.
        assertFalse(File(Calls.app.filesDir, "zzdata").exists() || File(Calls.app.filesDir, "dddata").exists())
    }

    @Test
    fun blockedRepeatIsRejectedWithoutNewNotices() {
        Calls.data("dddata/db749.zdata", "74993334444;1;2\n")
        assertTrue(Calls.screen("+74993334444").rejectCall)
        assertEquals(listOf("+74993334444: Telemarketing"), Calls.notices())
        assertEquals(1, blockCounter())
        // A repeat of a blocked number is rejected again with no second notice or count; the
        // recent column is 0 for the first call and 1 for the repeat.
        assertTrue(Calls.screen("+74993334444").rejectCall)
        assertEquals(1, Calls.notices().size)
        assertEquals(1, blockCounter())
        assertEquals(listOf("0", "1"), Calls.logged().map { it.substringAfterLast(";") })
    }

    @Test
    fun pausedOrOutgoingCallsAreAllowedUnchecked() {
        Calls.list("+74951234567", "Pest", 1)
        assertFalse(Calls.screen("+74951234567", Call.Details.DIRECTION_OUTGOING).disallowCall)
        // disable holds a time in milliseconds; one minute ahead pauses screening, and neither
        // call may leave a CallLog row.
        Calls.settings("disable" to System.currentTimeMillis() + 60000)
        assertFalse(Calls.screen("+74951234567").disallowCall)
        assertEquals(listOf<String>(), Calls.logged())
    }

    @Test
    fun alertShowsTheCategory() {
        Calls.data("dddata/db749.zdata", "74993334444;1;2\n74997654321;2;7\n")
        Calls.settings("passiveMode" to true)
        // In passive mode, a number found in the data is allowed, but an alert starts with its
        // category as the text; in hybrid mode, a rejected call starts no alert.
        assertFalse(Calls.screen("+74997654321").disallowCall)
        assertEquals("Services", alertText())

        Calls.settings("passiveMode" to false, "hybridMode" to true)
        assertTrue(Calls.screen("+74993334444").rejectCall)
        assertNull(alertText())
        // An unresolved number gets no alert.
        assertFalse(Calls.screen("+74990000000").disallowCall)
        assertNull(alertText())

        val intent = Intent(Calls.app, AlertService::class.java).putExtra("CALL", "CALL")
            .putExtra("text", "Services").putExtra("type", 5).putExtra("who", "Ann")
        // startCommand(0, 1) passes flags 0 and start id 1, and the service posts the notice and
        // then stops itself.
        val service = Robolectric.buildService(AlertService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(Calls.notices().contains("Allowed call: Services, Ann"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun unknownNumberPromptsForCategoryUnlessNotAsk() {
        Calls.screen("+74997654321")
        // An unknown number gives one prompt titled with the number; once notAsk is set, another
        // unknown number adds none.
        assertEquals(listOf("+74997654321: Unknown number: give it a category"), Calls.notices())
        Calls.settings("notAsk" to true)
        Calls.screen("+74997650000")
        assertEquals(1, Calls.notices().size)
    }

    @Test
    fun mutedBlockedCallIsSilenced() {
        Calls.list("+74951234567", "Pest", 1)
        Calls.settings("muteCalls" to true)
        val response = Calls.screen("+74951234567")
        // With muteCalls set, a blocked call is silenced instead of rejected.
        assertTrue(response.silenceCall && !response.rejectCall)
    }
}
